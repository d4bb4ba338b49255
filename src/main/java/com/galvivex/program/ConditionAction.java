/*
 * Reads one branch of a condition statement and runs it. loadFromXML collects Assignment and
 * Output children plus a control transfer (Break, Continue, Goto or Exit) with its target text.
 * handleAction runs the assignments in order, then the output statements, and returns the transfer
 * as an ExecutionResult for the caller to follow. toXML rebuilds the element under a tag chosen by
 * the caller.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ConditionAction implements IConditionAction {

	private static final long serialVersionUID = 1154278230066425507L;
	
	private List<AssignStatement> assignStatements = new ArrayList<AssignStatement>();
	/**
	 * Never null on an action built by loadFromXML, which rejects input without a transfer tag.
	 */
	EnumGoToType gotoType = null;
	/**
	 * Target statement identifier read for Break, Continue or Goto; Exit does not read one.
	 */
	private String resultStatement = null;
	private List<IOutputStatement> outputStatements = new ArrayList<IOutputStatement>();

	public static IConditionAction loadFromXML(Element mActElem) throws Exception {
		ConditionAction action = new ConditionAction();
		List<Element> children = XMLUtil.getFirstLevelChildElements(mActElem);
		if(children == null || children.isEmpty()) 
			throw new Exception("No action statements given.");	
		
		for(Element child: children) {
			String tagName = child.getTagName();
			// Tags are matched case-sensitively and unknown tags are ignored. When several
			// transfer tags appear the last one wins, and Exit keeps any target text read before
			// it.
			if(tagName.equals("Assignment")) {
				AssignStatement assign = AssignStatement.loadFromXML(child);
				if(assign != null)
					action.assignStatements.add(assign);
			}
			else if(tagName.equals(EnumGoToType.Break.name())) { 
				action.gotoType = EnumGoToType.Break;
				action.resultStatement = XMLUtil.getText(child);
			}
			else if(tagName.equals(EnumGoToType.Continue.name())) { 
				action.gotoType = EnumGoToType.Continue;
				action.resultStatement = XMLUtil.getText(child);
			}
			else if(tagName.equals(EnumGoToType.Goto.name())) { 
				action.gotoType = EnumGoToType.Goto;
				action.resultStatement = XMLUtil.getText(child);
			}
			else if(tagName.equals(EnumGoToType.Exit.name())) 
				action.gotoType = EnumGoToType.Exit;
			else if(tagName.equals("Output")) {
				IOutputStatement os = OutputStatementFactory.getOutputStatement(child);
				if(os != null)
					action.outputStatements.add(os);
			}
		}
		if(action.gotoType == null)
			throw new Exception("Unable to find a valid action type in condition action");		
		return action;
	}

	public ExecutionResult handleAction(IProgram program, IContext context, IStatementContext statementContext) throws Exception {		
		if(assignStatements != null && !assignStatements.isEmpty()) {
			// Assignments run before outputs, so output statements can see the values just
			// assigned in the context.
			for(AssignStatement stmt: assignStatements)
				stmt.execute(context, statementContext);	
		}
		
		IProgramOutputHandler outputHandler = program.getOutputHandler();
		// Outputs are skipped entirely when the program has no output handler.
		if(outputHandler != null && outputStatements != null && !outputStatements.isEmpty()) {
			for(IOutputStatement stmt: outputStatements)
				outputHandler.handleOutputStatment(context, stmt);
		}
		
		// A Goto with a null or empty target makes the top-level runner in Context fall back to
		// the statement's configured next statement.
		return new ExecutionResult(gotoType, resultStatement);
	}
	
	public String toXML(String tag) {
		StringBuffer sb = new StringBuffer();
		sb.append("<" + tag + ">\n");
		if(assignStatements != null && !assignStatements.isEmpty()) {
			for(AssignStatement a: assignStatements)
				sb.append(a.toXML());
		}
		
		if(outputStatements != null && !outputStatements.isEmpty()) {
			for(IOutputStatement s: outputStatements)
				sb.append(s.toXML());
		} 
		
		// Exit has no target, so it is written as an empty element; the other transfers write
		// their target text as read, without escaping.
		switch(gotoType) {
		case Break:
			sb.append("<" + gotoType.name() + ">" + (resultStatement != null ? resultStatement : "") + "</" + gotoType.name() + ">\n");
			break;
		case Continue:
			sb.append("<" + gotoType.name() + ">" + (resultStatement != null ? resultStatement : "") + "</" + gotoType.name() + ">\n");
			break;
		case Goto:
			sb.append("<" + gotoType.name() + ">" + (resultStatement != null ? resultStatement : "") + "</" + gotoType.name() + ">\n");
			break;
		case Exit:
			sb.append("<" + gotoType.name() + "/>\n");
			break;
		default:
			break;
		}
		sb.append("</" + tag + ">\n");
		return sb.toString();
	}
}
