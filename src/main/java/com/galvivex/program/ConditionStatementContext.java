/*
 * Runs one condition statement: it evaluates the statement's input with its operator and publishes
 * the result's variables under the statement identifier. It then runs the Match action on a match,
 * otherwise the NonMatch action, including when the operator returns null.
 */
package com.galvivex.program;

public class ConditionStatementContext implements IStatementContext {

	private ConditionStatement statement;
	private IParentContext parentContext;
	
	private StatementResult currentResult;

	public ConditionStatementContext(IParentContext parentContext, ConditionStatement statement) {
		this.statement = statement;
		this.parentContext = parentContext;
	}

	public ExecutionResult execute(IProgram program, IContext context) throws Exception {
		String identifier = statement.getIdentifier();
		String inputVal = statement.getInput().getScalarInput(context, parentContext);
		currentResult = statement.getOperator().evaluate(inputVal, context, identifier);
		if(currentResult != null)
			context.setStatementVariables(identifier, currentResult.getVariables());
		if(currentResult != null && currentResult.isMatched())
			return statement.getMatchAction().handleAction(program, context, this);
		else
			return statement.getNonMatchAction().handleAction(program, context, this);
	}

	/**
	 * Assignments with no static value read their input from this last evaluation result.
	 */
	public StatementResult getCurrentInput() {
		return currentResult;
	}
}
