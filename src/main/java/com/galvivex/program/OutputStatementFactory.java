/*
 * Creates output statements from XML, choosing the output kind by the tag of the first child
 * element. It also holds the reading and writing of context variable lists that the output types
 * share.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class OutputStatementFactory {

	public static IOutputStatement getOutputStatement(Element elem) throws Exception {

		List<Element> children = XMLUtil.getFirstLevelChildElements(elem);
		if(children == null || children.isEmpty()) {
			throw new Exception("No Children given for Output Statment");
		}
		// Only the first child element is looked at, and any further children are ignored.
		Element opElem = children.get(0);
		String tagName = opElem.getTagName();

		if(tagName.equals("Dataset")) {
			return OutputDataset.loadFromXML(opElem);			
		} else if(tagName.equals("AddOutput")) {
			return SimpleOutput.loadFromXML(opElem);
		}

		// Unknown tags stop loading instead of being skipped.
		throw new Exception("Unknown output action type: "+tagName);
	}

	public static Set<String> loadContextVariables(Element opElem){
		Element varsElem = XMLUtil.getFirstLevelChildElementByTagName(opElem, "Variables");
		if(varsElem == null) {
			return null;
		}
		// Every child element counts, whatever its tag. Its text becomes a variable name,
		// duplicates collapse, and document order is kept.
		List<Element> varElemList = XMLUtil.getFirstLevelChildElements(varsElem);
		if(varElemList == null) {
			return null;
		}
		Set<String> s = new LinkedHashSet<String>();
		for(Element vElem : varElemList) {
			s.add(XMLUtil.getText(vElem));
		}
		return s;
	}

	public static String getContextVariablesXML(Set<String> contextVariables){
		if (contextVariables==null||contextVariables.isEmpty()){
			// Returns an empty string, not null, so callers can append the result directly.
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<Variables>\n");
		for (String v : contextVariables){
			sb.append("<Variable>" + XMLUtil.escape(v) + "</Variable>\n");
		}
		sb.append("</Variables>\n");
		return sb.toString();
	}
}
