/*
 * Builds a configset object from Configset XML. The stream is parsed into a DOM, the root and its
 * required parts are checked, and the Type child picks the static or dynamic template class, which
 * then loads itself from the root element. The File overload opens the file and delegates to the
 * stream overload. Any failure inside the stream overload, including the checks' own exceptions,
 * is rethrown as one generic API exception whose message starts with the parsing-error text
 * followed by the inner message.
 */
package com.galvivex.config.templates;

import com.galvivex.nccm.api.PariAPIMessages;
import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Config template factory
 * 
 *
 */
public class ConfigTemplateFactory {

	/**
	 * Create Configset instance using {@link InputStream}
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static IConfigset createConfigset(InputStream is) throws Exception {

		IConfigset configset = null;
		try {

			Document document = XMLUtil.parseXMLDocument(is);

			// The checks run before the type lookup, so a document missing its identifier
			// attribute, Title or Type is rejected before any template object exists.
			validateConfigTemplateXML(document);

			String type = getConfigTemplateType(document);

			EnumConfigsetType configTemplateType = null;
			try {
				// valueOf matches the enum constant names exactly. A Type of dynamic in lower case
				// throws here, becomes the unknown-type exception, and the outer catch then wraps
				// that message a second time.
				configTemplateType = EnumConfigsetType.valueOf(type);
			} catch (Exception ex) {
				throw PariAPIMessages._API_PROGRAM_GENERIC.createException(
						"Unknown config set type: " + type);
			}

			if (configTemplateType == EnumConfigsetType.Dynamic) {
				configset = new DynamicConfigTemplate();
			} else if (configTemplateType == EnumConfigsetType.Static) {
				configset = new StaticConfigTemplate();
			} else {
				throw PariAPIMessages._API_PROGRAM_GENERIC
						.createException("Invalid Configset XML file. Configset type '"
								+ type + "' is unknown.");
			}

			configset.load(document.getDocumentElement());

			return configset;
		} catch (Exception xex) {
			throw PariAPIMessages._API_PROGRAM_GENERIC
					.createException("Error while parsing Configset XML file.\n"
							+ xex.getMessage());

		}
	}

	private static String getConfigTemplateType(Document document) {
		Element root = document.getDocumentElement();
		return XMLUtil.getChildText(root, "Type");
	}

	private static void validateConfigTemplateXML(Document document)
			throws Exception {

		// The tag comparison is case-sensitive, so any root other than Configset fails at once.
		if (!document.getDocumentElement().getTagName().equals("Configset")) {
			throw PariAPIMessages._API_PROGRAM_GENERIC
					.createException("Invalid Configset XML file");
		}

		Element root = document.getDocumentElement();
		String name = root.getAttribute("identifier");
		validateAttribute(name, "identifier");

		String title = XMLUtil.getChildText(root, "Title");
		validateTag(title, "Title");

		String type = XMLUtil.getChildText(root, "Type");
		validateTag(type, "Type");

	}

	private static void validateTag(String tag, String tagName)
			throws Exception {

		// Null and whitespace-only text both count as missing; for example, a Title of three
		// spaces trims to length zero and is rejected.
		if (tag == null || tag.trim().length() == 0) {
			throw PariAPIMessages._API_PROGRAM_GENERIC
					.createException("Invalid Configset XML file. Element '"
							+ tagName + "' is missing");

		}
	}

	private static void validateAttribute(String attr, String attrName)
			throws Exception {

		if (attr == null || attr.trim().length() == 0) {
			throw PariAPIMessages._API_PROGRAM_GENERIC
					.createException("Invalid Configset XML file. Attribute '"
							+ attrName + "' is missing");

		}
	}

	/**
	 * Create Configset instance using {@link File}
	 * 
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws Exception
	 */
	public static IConfigset createConfigset(File file)
			throws FileNotFoundException, Exception {
		// try-with-resources closes the file stream whether parsing succeeds or throws.
		try (InputStream is = new FileInputStream(file)) {
			return createConfigset(is);
		}
	}

}
