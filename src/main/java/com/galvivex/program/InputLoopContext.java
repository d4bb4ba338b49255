/*
 * Scalar input that yields the current item of an enclosing loop statement, found by that loop's
 * identifier. At run time it asks the parent context for the loop's current StatementResult and
 * returns that result's input text.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class InputLoopContext implements IInputScalar {

	private static final long serialVersionUID = -355935810649384798L;
	
	private static final Logger logger = Logger.getLogger(InputLoopContext.class);
	private String loopStatement = null;
	private String statementId = null;

	public static IInputScalar loadFromXML(Element elem, String statementId) {
		InputLoopContext i = new InputLoopContext();
		i.loopStatement = XMLUtil.getChildText(elem, "LoopIdentifer");
		i.statementId = statementId;
		return i;
	}

	@Override
	public EnumInputType getType() {
		return EnumInputType.LoopContext;
	}

	@Override
	public String getScalarInput(IContext context, IParentContext parent) throws Exception {
		// A statement outside any loop has no parent, so the missing value is logged with this
		// statement's id and treated as null.
		if(parent == null) {
			logger.error("There is no parent for the statement: " + statementId + ". Can not get loop context value");
			return null;
		}
		StatementResult res = parent.getLoopContext(this.loopStatement);
		// When the parent has no current result for the given identifier, the input is null as
		// well.
		if(res == null) {
			return null;
		}
		return res.getInput();
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Input>\n");
		sb.append("<LoopContext>");
		// If the identifier is empty or missing, an empty LoopContext element is still written, so
		// the input type survives a save and reload.
		if(loopStatement != null && loopStatement.length() > 0) {
			sb.append("<LoopIdentifer>" + XMLUtil.escape(loopStatement) + "</LoopIdentifer>");
		}
		sb.append("</LoopContext>\n");
		sb.append("</Input>\n");
		return sb.toString();
	}

}
