package com.galvivex.program;

import java.io.Serializable;

/**
 * Interface which represents single condition like input is equal to some value.
 *
 */
public interface IConditionOperator extends Serializable{
	
	/**
	 * Tests the given input and returns a StatementResult rather than a bare boolean.
	 */
	public StatementResult evaluate(String input, IContext context, String statementId) throws Exception;
	
	public String toXML();

}
