/*
 * Parsing builds a namespace-aware DOM with CDATA merged into text. Child lookups walk only direct
 * children and match on the local name, falling back to the node name when there is none. A null
 * parent yields an empty list or null throughout. The typed readers fall back to the caller's
 * default for missing or blank text. escape rewrites the five XML special characters.
 */
package com.galvivex.nccm.api.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers for reading and writing XML on org.w3c.dom.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	public static final Document parseXMLDocument(InputStream xml) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Merges CDATA sections into the adjacent text nodes, so getTextContent returns one
			// undivided string.
			factory.setCoalescing(true);
			// XML parser is namespace aware
			factory.setNamespaceAware(true);
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(xml);
		} catch (SAXException sxe) {
			// Unwraps a SAXException that wraps another exception, so callers see the underlying
			// cause; otherwise the SAXException itself is thrown.
			Exception x = sxe;
			if (sxe.getException() != null) {
				x = sxe.getException();
			}
			throw x;
		}
	}

	private static String nameOf(Node n) {
		// With namespace-aware parsing the local name drops the prefix, so ns:Device matches
		// Device.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	public static List<Element> getFirstLevelChildElements(Element parent) {
		return getFirstLevelChildElementsByTagName(parent, null);
	}

	public static List<Element> getFirstLevelChildElementsByTagName(Element parent, String tagName) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null) {
			return list;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// A null tagName matches every element; text and comment nodes are skipped, and deeper
			// descendants are never visited.
			if (n.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(nameOf(n)))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	public static Element getFirstLevelChildElementByTagName(Element parent, String tagName) {
		List<Element> list = getFirstLevelChildElementsByTagName(parent, tagName);
		// Returns the first match in document order.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first element of that name at any depth below parent, or null. */
	public static Element getElementByTagName(Element parent, String tagName) {
		if (parent == null) {
			return null;
		}
		NodeList list = parent.getElementsByTagName(tagName);
		if (list.getLength() == 0) {
			// getElementsByTagName compares qualified names, so prefixed elements are missed; this
			// fallback matches the local name in any namespace.
			list = parent.getElementsByTagNameNS("*", tagName);
		}
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	public static String getText(Element e) {
		// getTextContent joins the text of all descendants, not just the direct text nodes.
		return e == null ? null : e.getTextContent();
	}

	public static String getChildText(Element parent, String tagName) {
		return getText(getFirstLevelChildElementByTagName(parent, tagName));
	}

	public static boolean getChildTextAsBoolean(Element parent, String tagName, boolean defaultValue) {
		String s = getChildText(parent, tagName);
		if (s == null || s.trim().length() == 0) {
			return defaultValue;
		}
		// Only "true", in any case, gives true; any other non-blank value, such as "yes", gives
		// false, not the default.
		return Boolean.parseBoolean(s.trim());
	}

	public static Integer getChildTextAsIntObj(Element parent, String tagName, Integer defaultValue) {
		String s = getChildText(parent, tagName);
		if (s == null || s.trim().length() == 0) {
			return defaultValue;
		}
		try {
			// Trimmed first, so " 7 " gives 7; "12a" throws and falls back to defaultValue.
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getAttributeAsBoolean(Element e, String name, boolean defaultValue) {
		// An attribute that is present but empty is not covered by this check and yields false,
		// not the default.
		if (e == null || !e.hasAttribute(name)) {
			return defaultValue;
		}
		return Boolean.parseBoolean(e.getAttribute(name).trim());
	}

	/** Replaces the XML special characters by their entities; null gives "". */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			// Already-escaped text is escaped again, for example "&lt;" becomes "&amp;lt;".
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String getEscapedString(String s) {
		return escape(s);
	}
}
