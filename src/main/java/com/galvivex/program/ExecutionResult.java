/*
 * Holds the outcome of running a statement, which is a goto kind and the identifier of the next
 * statement. It has no setters, so the values are fixed when it is built.
 */
package com.galvivex.program;

public class ExecutionResult {
	private EnumGoToType gotoType;
	private String nextStatement;
	
	public ExecutionResult(EnumGoToType gotoType, String nextStatement) {
		this.gotoType = gotoType;
		this.nextStatement = nextStatement;
	}
	
	public EnumGoToType getGotoType() {
		return gotoType;
	}
	
	public String getNextStatement() {
		return nextStatement;
	}
}
