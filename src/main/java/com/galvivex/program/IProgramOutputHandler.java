/*
 * Receives each output statement reached during execution, together with the current context.
 */
package com.galvivex.program;

import java.io.Serializable;

public interface IProgramOutputHandler extends Serializable {
	
	public void handleOutputStatment(IContext context, IOutputStatement outputStatement)  throws Exception;
}
