/*
 * Source of a sequence of StatementResult items for a loop, built from the context and the parent
 * loop. Implementations in this package return null when there is nothing to iterate, so callers
 * must allow for a null iterator.
 */
package com.galvivex.program;

import java.io.Serializable;
import java.util.Iterator;

public interface IInputVector extends Serializable {
	
	public String toXML();
	
	public Iterator<StatementResult> getInputIterator(IContext context, IParentContext parent) throws Exception;

}
