/*
 * Running state of one statement. It executes the statement and exposes the input currently being
 * processed.
 */
package com.galvivex.program;

public interface IStatementContext {
	
	public ExecutionResult execute(IProgram program, IContext context) throws Exception;
	
	public StatementResult getCurrentInput();

}
