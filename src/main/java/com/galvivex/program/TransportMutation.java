/*
 * Holds one rewrite rule made of a parameter, an operator and an operand, and moves it to and from
 * XML. loadFromXML builds an instance through the private constructor and rejects unknown
 * parameters and operators. getXML writes the three fields back as escaped child elements, in the
 * same tag layout that loadFromXML reads.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.Serializable;

import org.w3c.dom.Element;

public class TransportMutation implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String parameter;
	private String operator;
	private String operand;
	public TransportMutation(String parameter, String operator, String operand) {
		this.parameter = parameter;
		this.operator = operator;
		this.operand = operand;
	}
	
	/**
	 * Used only by loadFromXML, which sets the fields itself after reading each child element.
	 */
	private TransportMutation() {
		
	}
	
	public String getXML() {
		return "<TransportMutation><Parameter>"+XMLUtil.escape(parameter)+"</Parameter>" +
				"<Operator>"+XMLUtil.escape(operator)+"</Operator>" +
				"<Operand>"+XMLUtil.escape(operand)+"</Operand>" +
				"</TransportMutation>";
	}
	
	public static TransportMutation loadFromXML(Element opElem)throws Exception {
		TransportMutation transport = new TransportMutation();
		transport.parameter = XMLUtil.getChildText(opElem, "Parameter");
		if (transport.parameter == null) {
			throw new Exception("Parameter should be provided in TransportMutation");
		}
		// Matching is exact and case-sensitive, so "ipaddress" is rejected.
		if (!transport.parameter.equals("CommunityString") && !transport.parameter.equals("IPAddress")) {
			throw new Exception("Only CommunityString and IPAddress are valid parameters in TransportMutation");
		}
		
		transport.operator = XMLUtil.getChildText(opElem, "Operator");
		if (transport.operator == null) {
			throw new Exception("operator should be provided in TransportMutation");
		}
		if (!transport.operator.equals("Append") && !transport.operator.equals("Set")) {
			throw new Exception("Only Append and Set are the valid operators in TransportMutation");
		}
		// Unlike the two fields above, the operand gets no null or value check.
		transport.operand = XMLUtil.getChildText(opElem, "Operand");
		return transport;
		
	}
	public String getParameter() {
		return parameter;
	}
	public String getOperator() {
		return operator;
	}
	public String getOperand() {
		return operand;
	}
}
