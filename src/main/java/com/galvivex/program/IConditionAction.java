/*
 * Serializable action that runs against a program, its context and a statement context, and
 * returns where execution goes next. toXML wraps the action in a tag the caller gives.
 */
package com.galvivex.program;

import java.io.Serializable;

public interface IConditionAction extends Serializable {
	
	public ExecutionResult handleAction(IProgram program, IContext context, IStatementContext cond) throws Exception;
	
	public String toXML(String tag);

}
