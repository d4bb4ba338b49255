/*
 * Scalar input whose value is a property of the current device, read through the context at run
 * time. The element's own text is the property name, and toXML writes it back inside the same
 * DeviceProperty element.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import org.w3c.dom.Element;

public class InputDeviceProperty implements IInputScalar {

	private static final long serialVersionUID = -4508498917347868241L;
	private String property = null;

	public static IInputScalar loadFromXML(Element element, String statementId) {
		InputDeviceProperty s = new InputDeviceProperty();
		s.property = XMLUtil.getText(element);
		return s;
	}
	
	@Override
	public EnumInputType getType() {
		return EnumInputType.DeviceProperty;
	}

	public String getPropertyName() {
		return property;
	}

	@Override
	public String getScalarInput(IContext context, IParentContext parent) throws Exception {
		// Whatever the context returns, including null, is passed straight to the caller, and
		// lookup failures propagate as exceptions.
		return context.getDeviceProperty(property);
	}


	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Input>\n");
		sb.append("<DeviceProperty>" + XMLUtil.escape(property) + "</DeviceProperty>\n");
		sb.append("</Input>\n");
		return sb.toString();
	}

}
