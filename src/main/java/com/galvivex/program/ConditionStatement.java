/*
 * Describes a branching statement: an operator evaluates an input scalar, and either the Match or
 * the NonMatch action runs. loadFromXML builds it from XML, toXML writes it back, and the getters
 * feed ConditionStatementContext, which performs the evaluation at run time. The fallthrough
 * target is held as an identifier string set through setNextStatement.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import org.w3c.dom.Element;

public class ConditionStatement implements IStatement {

	private static final long serialVersionUID = -6463639575460194171L;

	private String identifier = null;
	private String title = null;
	private IInputScalar input = null; 
	private IConditionAction matchAction = null, nonMatchAction = null;
	private IConditionOperator operator = null;
	private String next = null;

	public static IStatement loadFromXML(Element c, IProgram program) throws Exception {
		ConditionStatement cond = new ConditionStatement();
		cond.identifier = c.getAttribute("identifier");
		// An identifier is mandatory because it keys cached statement contexts, prefixes statement
		// variables and serves as a goto target.
		if(cond.identifier == null || cond.identifier.length() == 0)
			throw new Exception("No identifier given for condition statement");
		
		// Title is the only optional part; every required child below throws when absent.
		cond.title  = XMLUtil.getChildText(c, "Title");
		
		Element inputElem = XMLUtil.getFirstLevelChildElementByTagName(c, "Input");
		if(inputElem == null)
			throw new Exception("Input element not given");
		cond.input = StatementInputFactory.getScalarInput(inputElem, cond.identifier);
		
		Element operElem = XMLUtil.getFirstLevelChildElementByTagName(c, "Operation");
		if(operElem == null)
			throw new Exception("Operation element not given");
		cond.operator = ConditionOperatorFactory.getOperator(operElem);

		Element mActElem = XMLUtil.getFirstLevelChildElementByTagName(c, "Match");
		if(mActElem == null)
			throw new Exception("Match element not given");
		// Both branches are loaded by ConditionAction, so each must name a Break, Continue, Goto
		// or Exit.
		cond.matchAction = ConditionAction.loadFromXML(mActElem);

		Element nonMatchActElem = XMLUtil.getFirstLevelChildElementByTagName(c, "NonMatch");
		if(nonMatchActElem == null)
			throw new Exception("NonMatch element not given");
		cond.nonMatchAction = ConditionAction.loadFromXML(nonMatchActElem);

		return cond;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public EnumStatementType getType() {		
		return EnumStatementType.CONDITION;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<" + getType().getXmlTag());
		// The next statement is not written, so a statement reloaded from this output has no next
		// until setNextStatement is called.
		if(identifier != null && identifier.length() > 0)
			sb.append(" identifier=\"" + identifier + "\"");
		sb.append(">\n");
		if(title != null && title.length() > 0)
			sb.append("<Title>" + XMLUtil.escape(title) + "</Title>\n");

		if(input != null)
			sb.append(input.toXML());
		
		if(operator != null)
			sb.append(operator.toXML());

		if(matchAction != null)
			sb.append(matchAction.toXML("Match"));

		if(nonMatchAction != null)
			sb.append(nonMatchAction.toXML("NonMatch"));

		sb.append("</" + getType().getXmlTag() + ">\n");

		return sb.toString();
	}
	
	public String getNextStatement() {
		return next;
	}
		
	/**
	 * Only the identifier is kept; Context resolves it through the statement container when moving
	 * on.
	 */
	public void setNextStatement(IStatement next) {
		if(next == null)
			this.next = null;
		else
			this.next = next.getIdentifier();
	}

	public IInputScalar getInput() {
		return input;
	}

	public IConditionAction getMatchAction() {
		return matchAction;
	}

	public IConditionAction getNonMatchAction() {
		return nonMatchAction;
	}

	public IConditionOperator getOperator() {
		return operator;
	}
}
