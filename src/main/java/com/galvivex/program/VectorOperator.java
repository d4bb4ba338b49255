/*
 * Implements a condition that is true when the input string is one of the values of a named vector
 * variable in the evaluation context. loadFromXML takes the variable name from a VariableName
 * child and the operator from the element's own tag. toXML writes both back inside an Operation
 * wrapper.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Element;

public class VectorOperator implements IConditionOperator {
	public static enum VectorOperatorType {
		IsMemberOf
		;
		
		/**
		 * Matching ignores case, so the tag "ismemberof" yields IsMemberOf. A tag that matches no
		 * constant yields null.
		 */
		public static VectorOperatorType getFromXMLTag(String tag) {
			for (VectorOperatorType value : values()) {
				if (tag.equalsIgnoreCase(value.name())) {
					return value;
				}
			}
			return  null;
		}
	}
	private static final long serialVersionUID = 6211942064823128277L;
	String vectorVariableName =null;
	VectorOperatorType operator = VectorOperatorType.IsMemberOf;
	public static IConditionOperator loadFromXML(Element element) throws Exception{
		VectorOperator operation = new VectorOperator();
		operation.vectorVariableName = XMLUtil.getChildText(element, "VariableName");
		if (operation.vectorVariableName == null || operation.vectorVariableName.isEmpty() ) {
			throw new Exception("Vector Variable Name not provided");
		}
		// This replaces the IsMemberOf default with whatever the tag lookup returns.
		operation.operator = VectorOperatorType.getFromXMLTag(element.getTagName());
		return operation;
	}
	@Override
	public StatementResult evaluate(String inputVal, IContext context,
			String statementId) throws Exception {
		Collection<String> vals = context.getVariableVectorValue(vectorVariableName);
		// A missing or empty vector gives false rather than an error.
		if (vals == null || vals.isEmpty()) {
			return new StatementResult(false,inputVal,null);
		}
		// Membership uses the collection's contains, so it is exact string equality.
		return new StatementResult(vals.contains(inputVal),inputVal,null);
		}
	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Operation>\n");
		sb.append("<" + operator.name() + ">");

		if (vectorVariableName != null && !vectorVariableName.isEmpty()) {
			sb.append("<VariableName>" + XMLUtil.escape(vectorVariableName) + "</VariableName>\n");
		}
		sb.append("</" + operator.name() + ">\n");

		sb.append("</Operation>\n");
		return sb.toString();
	}
}
