/*
 * Source of a single string value for a statement. The value is resolved at run time from the
 * context and any enclosing loop, and the input can be written back as XML.
 */
package com.galvivex.program;

import java.io.Serializable;

public interface IInputScalar extends Serializable {

	public EnumInputType getType();
	
	public String getScalarInput(IContext context, IParentContext parent) throws Exception;
	
	public String toXML();
}
