/*
 * Supplies a scalar input by looking up a named variable in the run context when the statement
 * runs. When loaded from XML, the name is the element's text.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import org.w3c.dom.Element;

public class InputVariable implements IInputScalar {

	private static final long serialVersionUID = 3856590713188950970L;
	String variableName = null;

	public InputVariable() {
	}

	public static IInputScalar loadFromXML(Element element, String statementId) {
		InputVariable s = new InputVariable();
		s.variableName = XMLUtil.getText(element);
		return s;
	}

	@Override
	public EnumInputType getType() {
		return EnumInputType.Variable;
	}

	public String getVariableName(){
		return variableName;
	}

	@Override
	public String getScalarInput(IContext context, IParentContext parent) throws Exception{
		// The lookup happens on each call, so the value reflects the context at that moment.
		return context.getVariableScalarValue(variableName);
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Input>\n");
		sb.append("<Variable>" + XMLUtil.escape(variableName) + "</Variable>\n");
		sb.append("</Input>\n");
		return sb.toString();
	}

}
