/*
 * Turns a named vector variable from the run context into an iterator of successful statement
 * results, one per value, for a loop to step through. loadFromXML reads the variable name and an
 * optional unique flag, and toXML writes the same settings back out.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This input vector returns statements for each value of the variables which
 * can be a set or a colection.
 */
public class InputLoopVariable implements IInputVector {

	private static final long serialVersionUID = -8702885879934905668L;

	private String variableName;
	private boolean unique;

	public static IInputVector loadFromXML(Element elem, String statementId) throws Exception {
		InputLoopVariable v = new InputLoopVariable();
		v.variableName = XMLUtil.getChildText(elem, "VariableName");
		Element e = XMLUtil.getFirstLevelChildElementByTagName(elem, "VariableName");
		if(e != null) {
			// The unique attribute defaults to false, and it stays false when there is no
			// VariableName element.
			v.unique = XMLUtil.getAttributeAsBoolean(e, "unique", false);
		}
		return v;
	}

	@Override
	public Iterator<StatementResult> getInputIterator(IContext context, IParentContext parent) throws Exception {
		Collection<String> vals = context.getVariableVectorValue(variableName);
		// A missing variable yields null rather than an empty iterator, so callers must check for
		// it.
		if(vals == null) {
			return null;
		}
		List<StatementResult> results = new ArrayList<>(vals.size());
		Set<String> added = null;
		// Values that already form a Set are taken in the set's own iteration order and the unique
		// flag is not consulted.
		if(vals instanceof Set) { //if set use default order
			for(String val : vals) {
				StatementResult result = new StatementResult(true, val, null);
				results.add(result);
			}
		}else{
			if (unique){
				added = new HashSet<>(vals.size());
			}
			for(String val : vals) {
				// With unique on, a list of a, b, a yields two results, a then b, each kept at its
				// first occurrence's position.
				if (unique && added.contains(val)){
					continue;
				}
				StatementResult result = new StatementResult(true, val, null);
				results.add(result);
				if (unique){
					added.add(val);
				}
			}
		}

		return results.iterator();
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<VectorInput>\n");
		sb.append("<Variable>\n");
		sb.append("<VariableName");
		if (unique){
			sb.append(" unique = \""+unique+"\"");
		}
		sb.append(">" + XMLUtil.escape(variableName) + "</VariableName>\n");
		sb.append("</Variable>\n");
		sb.append("</VectorInput>\n");
		return sb.toString();
	}

}
