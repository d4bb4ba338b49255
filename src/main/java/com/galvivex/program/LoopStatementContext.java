/*
 * Runs one loop statement. For each item from the loop's vector input, it publishes the item's
 * variables, runs the assignment actions, then walks the body statements by following each
 * result's next-statement id until the body ends or asks to leave. It also serves as the parent
 * context for body statements, answering which item a loop is on and forwarding other loop ids to
 * its own parent. Contexts for body statements are created once and reused across iterations.
 */
package com.galvivex.program;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoopStatementContext implements IStatementContext, IParentContext {

	private static final Logger logger = Logger.getLogger(LoopStatementContext.class);
	private LoopStatement statement;
	private Iterator<StatementResult> inputIterator;
	private StatementResult currentResult = null;
	private Map<String, IStatementContext> stContexts;
	private IStatement currentStatement;
	private IParentContext parent;
	private IStatementContainer statementContainer;

	public LoopStatementContext(IContext context, IParentContext parent, LoopStatement statement, IProgram program) {
		this.statement = statement;
		this.parent = parent;

		statementContainer = statement.getStatementContainer();
		if (statementContainer==null){
			return;
		}

		// stContexts stays null when the loop has no body, and execute skips the body in that case
		// before touching the map.
		stContexts = new HashMap<>(statementContainer.getNumStatements());
	}
	@Override
	public ExecutionResult execute(IProgram program, IContext context) throws Exception{
		// The input iterator is fetched again on every execute call, so each run sees the current
		// variable values.
		inputIterator = statement.getInput().getInputIterator(context, parent);
		if(inputIterator == null) {
			return new ExecutionResult(EnumGoToType.Goto, statement.getNextStatement());
		} else {
			if (!inputIterator.hasNext()){
				return new ExecutionResult(EnumGoToType.Goto, statement.getNextStatement());
			}
		}

		while(inputIterator.hasNext()) {
			// currentResult is kept after the loop ends, so getLoopContext still returns the last
			// item afterwards.
			currentResult = inputIterator.next();

			context.setStatementVariables(statement.getIdentifier(), currentResult.getVariables());

			executeActions(context);

			if (statementContainer==null){
				logger.info("No statements found in the loop: "+statement.getIdentifier()+" in program:"+program.getIdentifier()+" breaking out.");
				continue;
			}

			currentStatement = statementContainer.getFirstStatement();
			// Starts as Continue targeting this loop, so an empty body just moves on to the next
			// item.
			ExecutionResult result = new ExecutionResult(EnumGoToType.Continue, statement.getIdentifier());
			while(currentStatement != null) { //loop run start
				String stIdentifier = currentStatement.getIdentifier();

				IStatementContext stContext = stContexts.get(stIdentifier);
				if(stContext == null) {
					stContext = StatementFactory.createStatementContext(context, this, currentStatement, program);
					stContexts.put(stIdentifier, stContext);
				}

				result = stContext.execute(program, context);
				//decide the next statement to run based on result. if nothing is available or if we got back in loop.
				//then we do not have a next statement.
				if(result == null) {
					logger.error("Execution of statement: " + stIdentifier +" in loop: "+statement.getIdentifier()+" resulted in null result. continuing with rest of the iterations. Program: "+program.getIdentifier());
					result = new ExecutionResult(EnumGoToType.Continue, statement.getIdentifier());
					break;
				}
				EnumGoToType gotoType = result.getGotoType();
				if(gotoType != EnumGoToType.Goto) {
					//we got exit or back to the loop so break;
					break;
				}
				String nextStatementId = result.getNextStatement();
				// An empty next id from the result falls back to the statement's own configured
				// successor. When neither exists, the body has ended and the loop proceeds to its
				// next item.
				if(nextStatementId == null || nextStatementId.length() == 0) {
					nextStatementId = currentStatement.getNextStatement();
				}
				if(nextStatementId == null || nextStatementId.length() == 0) {
					result = new ExecutionResult(EnumGoToType.Continue, statement.getIdentifier());
					break;
				}
				currentStatement = statementContainer.getStatement(nextStatementId);
				if(currentStatement == null) {
					logger.error("Unable to find statement: " + nextStatementId +" in the loop: "+statement.getIdentifier()+" program: "+program.getIdentifier());
					result = new ExecutionResult(EnumGoToType.Continue, statement.getIdentifier());
					break;
				}
			}
			//loop run end. decide if have to continue the loop or have to exit or break.
			String nextStatementId = result.getNextStatement();
			switch(result.getGotoType()) {
			case Exit:
				return result;  //Exit the loop
			case Break:
				// A Break naming this loop, or naming none, ends only this loop and goes to the
				// loop's successor. A Break naming an outer loop is returned for that loop's
				// context to handle.
				if(nextStatementId == null || nextStatementId.length() == 0 ||  nextStatementId.equals(statement.getIdentifier())) {
					return new ExecutionResult(EnumGoToType.Goto, statement.getNextStatement());
				}
				return result; //We are breaking out.
			case Continue:
				// Continue for this loop starts the next item, and Continue for another id is
				// handed back to the caller.
				if(nextStatementId == null || nextStatementId.length() == 0 ||  nextStatementId.equals(statement.getIdentifier())) {
					continue;
				}
				return result; //we are continuing out.
			}
		}

		//we have done the loop so run the next statement
		return new ExecutionResult(EnumGoToType.Goto, statement.getNextStatement());
	}

	private void executeActions(IContext context) throws Exception {
		List<AssignStatement> assigns = statement.getAssignStatements();
		if(assigns != null) {
			for(AssignStatement assign : assigns) {
				assign.execute(context, this);
			}
		}
	}

	@Override
	public StatementResult getLoopContext(String loopId) {
		// A null, empty or own identifier selects this loop's current item. Other ids walk up the
		// parent chain, giving null at the top.
		if(loopId == null || loopId.length() == 0 || loopId.equals(statement.getIdentifier())) {
			return currentResult;
		}
		if(parent == null) {
			return null;
		}
		return parent.getLoopContext(loopId);
	}
	@Override
	public StatementResult getCurrentInput(){
		return getLoopContext(null);
	}
}
