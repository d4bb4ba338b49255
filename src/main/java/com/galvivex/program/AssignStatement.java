/*
 * Holds one variable assignment read from an Assignment XML element and applies it to the program
 * context. loadFromXML fills the fields, execute hands the resolved values to
 * IContext.setVariable, and toXML writes the element back out. The value comes from a Values list
 * or a single Value. When both are absent or empty, it comes from the input of the statement
 * context that is current at execution.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class AssignStatement implements Serializable {

	private static final long serialVersionUID = 950971050465734959L;
	
	private String variable;
	private String value;
	private Collection<String> values;
	private boolean valueIsStatementInput;
	private boolean append = false;
	private boolean onlyIfNonNull = false;
	private boolean trim = false;
	private String type = "List";
	private String operation = "Add";  // "Remove" removes the values, anything else adds them
	
	public static AssignStatement loadFromXML(Element child) throws Exception {
		AssignStatement s = new AssignStatement();
		s.variable = XMLUtil.getChildText(child, "Variable");
		// Values take precedence: the single Value element is read only when loadValues leaves
		// values null.
		s.loadValues(child);
		if(s.values != null && !s.values.isEmpty())
			s.valueIsStatementInput = false;
		else {
			s.value = XMLUtil.getChildText(child, "Value");
			// An absent or empty Value means the statement's current input is assigned at run time
			// instead.
			if(s.value == null || s.value.isEmpty())
				s.valueIsStatementInput = true;
			else
				s.valueIsStatementInput = false;
		}
		
		if(s.variable == null)
			throw new Exception("Variable name not given in assignment statement");
		
		Element varElem = XMLUtil.getFirstLevelChildElementByTagName(child, "Variable");
		if(varElem != null) {
			// When the Variable element exists these attributes replace the field defaults, so
			// "List" and "Add" remain only when there is no Variable element at all.
			s.append = XMLUtil.getAttributeAsBoolean(varElem, "append", false);
			s.onlyIfNonNull = XMLUtil.getAttributeAsBoolean(varElem, "onlyIfNotNull", false);
			s.trim = XMLUtil.getAttributeAsBoolean(varElem, "trim", false);
			s.type = varElem.getAttribute("vectorType");
			s.operation = varElem.getAttribute("operation");
		}
		return s;
	}
	
	/**
	 * Collects the non-empty texts of the Values children in order. values stays null when there
	 * is no Values element, no children, or only empty texts, so a null check is enough
	 * downstream.
	 */
	private void loadValues(Element child) {
		Element valsElem = XMLUtil.getFirstLevelChildElementByTagName(child, "Values");
		if(valsElem == null)
			return;
		List<Element> valElemList = XMLUtil.getFirstLevelChildElements(valsElem);
		if(valElemList == null || valElemList.isEmpty())
			return;
		values = new ArrayList<String>();
		for(Element valElem: valElemList) {
			String v = XMLUtil.getText(valElem);
			if(v == null || v.isEmpty()) 
				continue;
			values.add(v);
		}		
		if(values.isEmpty())
			values = null;
	}
	
	public void execute(IContext context, IStatementContext stContext) throws Exception {
		if(values != null) 
			context.setVariable(variable, values, append, onlyIfNonNull, trim, type, operation);
		else {
			String v = value;
			// If the statement context has no current result, v keeps the static value, which for
			// a statement-input assignment is null or empty.
			if(valueIsStatementInput) {
				StatementResult stResult = stContext.getCurrentInput();
				if(stResult != null)
					v = stResult.getInput();
			}
			
			// A scalar is wrapped in a one-element list so setVariable handles both cases alike.
			List<String> vs = new ArrayList<String>();
			vs.add(v);
			context.setVariable(variable, vs, append, onlyIfNonNull, trim, type, operation);	
		}
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Assignment>\n");
		// Attribute names match the ones loadFromXML reads, so the output can be loaded again.
		sb.append("<Variable append=\"" + append + "\" onlyIfNotNull=\"" + onlyIfNonNull + "\" trim=\"" + trim +"\"");
		if(! "List".equals(type))
			sb.append(" vectorType =\"" + type +"\"");
		if(operation != null && !operation.isEmpty())
			sb.append(" operation =\"" + operation +"\"");
		sb.append(">" + XMLUtil.escape(variable) + "</Variable>\n");
		if(values != null && !values.isEmpty()) {
			sb.append("<Values>\n");
			for(String v: values) 
				sb.append("<Value>" + (v != null && !v.isEmpty() ? XMLUtil.escape(v) : "") + "</Value>");
			sb.append("</Values>\n");
		}
		else
			sb.append("<Value>" + (value != null && !value.isEmpty() ? XMLUtil.escape(value) : "") + "</Value>");
		sb.append("</Assignment>\n");
		return sb.toString();
	}
}
