/*
 * Holds a parsed loop statement: an identifier, a vector input supplying the values to iterate
 * over, optional assignment actions run for each value, and a container of body statements.
 * loadFromXML builds it from an element and toXML writes it back. LoopStatementContext keeps the
 * execution state and reads these fields through the getters.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class LoopStatement implements IStatement {

	private static final long serialVersionUID = -1463674053699382254L;
	private String identifier = null;
	private String title = null;
	private IInputVector input=null;	//Loop Statement has only vector input
	private IStatementContainer statements;

	private String next;
	private List<AssignStatement> assignStatements;

	public static IStatement loadFromXML(Element c, IProgram program) throws Exception {
		LoopStatement loop = new LoopStatement();
		loop.identifier = c.getAttribute("identifier");
		// getAttribute returns an empty string for a missing attribute, so the length check is
		// what rejects an absent identifier. Failing either check stops loading with an exception.
		if(loop.identifier == null || loop.identifier.length() == 0) {
			throw new Exception("No identifier given for Loop statement");
		}
		loop.title = XMLUtil.getChildText(c, "Title");
		Element inputElem = XMLUtil.getFirstLevelChildElementByTagName(c, "VectorInput");
		if(inputElem == null) {
			throw new Exception("Input element not given");
		}
		// The loop's identifier is passed as the statement id for the input.
		loop.input = StatementInputFactory.getVectorInput(inputElem, loop.identifier);

		Element actionsElem = XMLUtil.getFirstLevelChildElementByTagName(c, "Actions");
		if(actionsElem != null) {
			List<Element> actionElemList = XMLUtil.getFirstLevelChildElementsByTagName(actionsElem, "Assignment");
			if(actionElemList != null && !actionElemList.isEmpty()) {
				// assignStatements stays null when there is no Actions element or no Assignment
				// children, and toXML then leaves out Actions.
				loop.assignStatements = new ArrayList<AssignStatement>(actionElemList.size());
				for(Element assignElem : actionElemList) {
					AssignStatement s = AssignStatement.loadFromXML(assignElem);
					// Assignments that load as null are dropped.
					if(s != null) {
						loop.assignStatements.add(s);
					}
				}
			}
		}

		// The body is loaded from the same element, with this loop passed as its owner.
		loop.statements = StatementContainer.loadFromXML(c, program, loop);

		return loop;
	}
	@Override
	public String getIdentifier(){
		return identifier;
	}

	@Override
	public String getTitle(){
		return title;
	}

	@Override
	public EnumStatementType getType(){
		return EnumStatementType.LOOP;
	}

	@Override
	public String toXML(){
		StringBuffer sb = new StringBuffer();
		sb.append("<" + getType().getXmlTag());
		if(identifier!=null && identifier.length()>0){
			sb.append(" identifier=\"" + XMLUtil.escape(identifier) + "\"");
		}
		sb.append(">\n");
		if(title!=null && title.length()>0){
			sb.append("<Title>" + XMLUtil.escape(title) + "</Title>\n");
		}
		if(input!=null){
			sb.append(input.toXML());
		}
		if(assignStatements!=null){
			sb.append("<Actions>\n");
			for(AssignStatement a : assignStatements){
				sb.append(a.toXML());
			}
			sb.append("</Actions>\n");
		}
		if(statements!=null){
			sb.append(statements.getXML());
		}
		sb.append("</" + getType().getXmlTag() + ">\n");
		return sb.toString();
	}

	public IInputVector getInput(){
		return input;
	}

	@Override
	public String getNextStatement(){
		return next;
	}

	@Override
	public void setNextStatement(IStatement next) {
		// Only the identifier of the following statement is kept, not the statement itself, and
		// null clears it.
		if(next == null) {
			this.next = null;
		}else{
			this.next = next.getIdentifier();
		}
	}

	public IStatementContainer getStatementContainer(){
		return statements;
	}

	public List<AssignStatement> getAssignStatements() {
		return assignStatements;
	}

}
