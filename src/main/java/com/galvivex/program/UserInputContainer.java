/*
 * Collects the Input elements under a first-level Inputs child into a map keyed by identifier, and
 * writes them back as an Inputs block. Each entry is parsed by UserInput.loadFromXML, so one bad
 * Input aborts the whole load.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class UserInputContainer implements Serializable {
	private static final long serialVersionUID = -77490151607525615L;
	Map<String, UserInput> inputs = new HashMap<String, UserInput>();
	
	
public static UserInputContainer loadFromXML(Element root) throws Exception {
	Element inputsElem = XMLUtil.getFirstLevelChildElementByTagName(root,"Inputs");
		if (inputsElem == null) {
			return null;
		}
		List<Element> inputElemList = XMLUtil.getFirstLevelChildElementsByTagName(inputsElem,"Input");
		if (inputElemList == null || inputElemList.isEmpty()) {
			return null;
		}
		UserInputContainer uic = new UserInputContainer();
		for (Element inputElem : inputElemList) {
			UserInput input = UserInput.loadFromXML(inputElem);
			if (input != null) {
				// A repeated identifier replaces the earlier entry, so the last one wins.
				uic.inputs.put(input.getIdentifier(), input);
			}
		}
		return uic;
	}
	
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Inputs>\n");
		if (inputs != null) {
			// HashMap order decides the output order, which need not match the source XML.
			for (String input : inputs.keySet()) {
				sb.append(inputs.get(input).toXML());
			}
		}
		sb.append("</Inputs>\n");
		
		return sb.toString();
				
	}
	
}
