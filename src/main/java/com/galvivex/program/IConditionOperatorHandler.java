/*
 * Decides whether an input string satisfies the given operator.
 */
package com.galvivex.program;

import java.io.Serializable;

public interface IConditionOperatorHandler extends Serializable {
	public boolean evaluate(IConditionOperator operator, String input);
}
