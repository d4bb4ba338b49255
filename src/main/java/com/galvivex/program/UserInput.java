/*
 * Represents one declared input, known only by the identifier attribute of an Input element, and
 * writes it back as an empty Input element that carries that identifier.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.Serializable;

import org.w3c.dom.Element;

public class UserInput implements Serializable {
	private static final long serialVersionUID = -2779803956843425118L;
	private String identifier;
	
	
	public static UserInput loadFromXML(Element inputElem) throws Exception {
		UserInput ui = new UserInput();
		// The DOM returns an empty string for a missing attribute, so the length test below is
		// what catches an absent identifier.
		ui.identifier = inputElem.getAttribute("identifier");
		if (ui.identifier == null || ui.identifier.length() == 0) {
			throw new Exception("identifier attribute not given for Input element");
		}
		return ui;
	}

	

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Input identifier=\""+XMLUtil.escape(identifier)+"\">\n");
			
		sb.append("</Input>\n");
		return sb.toString();		
	}

	
}
