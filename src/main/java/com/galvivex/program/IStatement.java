/*
 * One node of a program, either a loop or a condition, with an identifier and a title. It is
 * linked to its successor, which is set as a statement but read back as an identifier.
 */
package com.galvivex.program;

import java.io.Serializable;

public interface IStatement extends Serializable {
	
	public String getIdentifier();

	public String getTitle();
	
	public EnumStatementType getType();
	
	public String toXML();
	
	public String getNextStatement();
	
	public void setNextStatement(IStatement statement);
	
}
