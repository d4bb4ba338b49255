/*
 * Picks the condition operator from the tag of the first child of an Operation element. String
 * operator tags are checked before vector operator tags, and an unknown tag or no child raises an
 * exception.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.List;

import org.w3c.dom.Element;

public class ConditionOperatorFactory {
	public static IConditionOperator getOperator(Element element) throws Exception {
		List<Element> children = XMLUtil.getFirstLevelChildElements(element);
		if(children == null || children.isEmpty())
			throw new Exception("Operator type not provided");
		
		Element e = children.get(0);
		String tag = e.getTagName();
		if(StringOperator.StringOperatorType.getFromXMLTag(tag) != null)
			return StringOperator.loadFromXML(e);
		else if(VectorOperator.VectorOperatorType.getFromXMLTag(tag) != null)
			return VectorOperator.loadFromXML(e);
		else
			throw new Exception("Operator type " + tag + " not known");
	}
}
