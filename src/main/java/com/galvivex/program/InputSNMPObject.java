/*
 * Supplies a scalar input taken from the current item of an enclosing loop, reading the OID or the
 * value when that item is an SNMP result. loadFromXML picks the kind from the element's own tag
 * name and reads an optional loop identifier. getScalarInput then asks the parent context chain
 * for that loop's current result.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class InputSNMPObject implements IInputScalar {

	private static final Logger logger = Logger.getLogger(InputSNMPObject.class);

	private static final long serialVersionUID = 2307990927834312172L;

	private EnumInputType type;
	private String statementId;
	private String loopStatement;

	public static IInputScalar loadFromXML(Element element, String statementId) {
		InputSNMPObject s = new InputSNMPObject();
		s.statementId = statementId;

		Element loopContextElem = XMLUtil.getFirstLevelChildElementByTagName(element, "LoopContext");
		if(loopContextElem != null) {
			// Without LoopContext the loop identifier stays null, which
			// LoopStatementContext.getLoopContext treats as its own loop.
			s.loopStatement = XMLUtil.getChildText(loopContextElem, "LoopIdentifer");
		}

		try {
			// valueOf throws for a tag that names no constant, and the exception is swallowed so
			// that the fallback below applies.
			s.type = EnumInputType.valueOf(element.getTagName());	
		}catch(Exception e) {}
		
		if(s.type == null) {
			logger.error("Unknown SNMP Input type: " +element.getTagName());
			// Unknown tags fall back to SNMPValue after being logged.
			s.type = EnumInputType.SNMPValue;
		}
		
		return s;
	}

	@Override
	public String getScalarInput(IContext context, IParentContext parent) throws Exception {
		// the value is taken from the current result of the enclosing loop
		if(parent == null) {
			logger.error("There is no parent for the statement: " + statementId + ". Can not get loop context value");
			return null;
		}
		StatementResult res = parent.getLoopContext(loopStatement);
		if(res == null) {
			return null;
		}
		// only SNMP results are handled specially; others give their input
		if(res instanceof SNMPStatementResult) {
			SNMPStatementResult snmpRes = (SNMPStatementResult)res;
			switch(type) {
			// SNMPIndex and SNMPOID both return the OID string.
			case SNMPIndex:
			case SNMPOID:
				return snmpRes.getOID();
			case SNMPValue:
				return snmpRes.getValue();
			}
		}
		// Non-SNMP results, and SNMP results for any other type, give the result's input text.
		return res.getInput();
	}

	@Override
	public EnumInputType getType() {
		return type;
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Input>\n");
		sb.append("<" + type.name()+">\n");
		sb.append("<LoopContext>");
		if(loopStatement != null && loopStatement.length() > 0) {
			sb.append("<LoopIdentifer>"+XMLUtil.escape(loopStatement)+"</LoopIdentifer>");
		}
		sb.append("</LoopContext>\n");
		sb.append("</" + type.name()+">\n");
		sb.append("</Input>\n");
		return sb.toString();
	}

}
