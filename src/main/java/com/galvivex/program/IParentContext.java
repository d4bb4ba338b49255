package com.galvivex.program;

/**
 * Lets nested statements read the current iteration of the loops that enclose them.
 */
public interface IParentContext {
	
	/**
	 * 
	 * @param identifier of Loop statement whose current context variables are needed
	 * @return Context variables which are available for current iteration of given statement 
	 */
	public StatementResult getLoopContext(String identifier);

}
