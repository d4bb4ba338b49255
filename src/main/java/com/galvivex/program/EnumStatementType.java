/*
 * Names the two statement kinds, and pairs each kind with the XML tag text it uses.
 */
package com.galvivex.program;

public enum EnumStatementType {
	LOOP("Loop"),
	CONDITION("Condition");
	
	private String xmlTag;
	EnumStatementType(String xmlTag) {
		this.xmlTag = xmlTag;
	}
	
	public String getXmlTag() {
		return xmlTag;
	}
	
	
}
