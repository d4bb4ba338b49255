/*
 * Handles simple output statements by having the context resolve variables in the value, adding a
 * newline, and passing the line to the context's setOutput.
 */
package com.galvivex.config.templates;

import com.galvivex.program.IContext;
import com.galvivex.program.IOutputStatement;
import com.galvivex.program.IProgramOutputHandler;
import com.galvivex.program.SimpleOutput;

import java.util.Set;

/**
 * Dynamic output handler
 *
 */
public class DynamicConfigTemplateOutputHandler implements IProgramOutputHandler {

	private static final long serialVersionUID = -2198078944979008251L;

	@Override
	public void handleOutputStatment(IContext context, IOutputStatement stmt)
			throws Exception {
		// Statements of any other kind are ignored.
		if (stmt instanceof SimpleOutput) {
			SimpleOutput so = (SimpleOutput) stmt;
			String value = so.getValue();

			String realValue = context.substituteVariables(value);

			Set<String> contextVariables = so.getContextVariables();
			context.setOutput(contextVariables, realValue + "\n");
		}
	}

}
