/*
 * Holds a program's statements, which can be looked up by identifier. It also names the first
 * statement, where execution begins, and gives the XML form of the whole set.
 */
package com.galvivex.program;

import java.io.Serializable;

public interface IStatementContainer extends Serializable {
	
	public boolean isEmpty();
	
	public IStatement getStatement(String statementIdentifier);
	
	public int getNumStatements();
	
	public IStatement getFirstStatement();

	public String getXML();

}
