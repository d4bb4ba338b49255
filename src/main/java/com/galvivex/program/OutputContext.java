/*
 * Holds name/value pairs describing the context of an output, kept in insertion order, and
 * converts them to and from an XML NVList.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class OutputContext {

	private Map<String, String> values;

	public OutputContext(){
		values = new LinkedHashMap<String, String>();
	}

	/**
	 * Keeps only the first value of each named variable, storing null when the variable is missing
	 * or has no values. With no context variables, values stays null.
	 */
	public OutputContext(Map<String, Collection<String>> variables, Set<String> contextVariables){
		if (contextVariables==null||contextVariables.isEmpty()){
			return;
		}
		values = new LinkedHashMap<String, String>();
		for (String var : contextVariables){
			if (variables!=null){
				Collection<String> vals = variables.get(var);
				if (vals!=null && !vals.isEmpty()){
					values.put(var, vals.iterator().next());
				}else{
					values.put(var, null);
				}
			}else{
				values.put(var, null);
			}
		}
	}

	public Map<String, String> getValues(){
		return values;
	}

	public void loadFromXML(Element elem) throws Exception{
		// Replaces any earlier values rather than merging with them.
		values = new LinkedHashMap<String, String>();
		Element nvListElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "NVList");
		if (nvListElem!=null){
			List<Element> nvElemList = XMLUtil.getFirstLevelChildElementsByTagName(nvListElem, "NV");
			if (nvElemList!=null){
				for (Element nvElem : nvElemList){
					String name = XMLUtil.getChildText(nvElem, "N");
					String value = XMLUtil.getChildText(nvElem, "V");
					// Pairs missing either a name or a value element are skipped.
					if (name!=null && value!=null){
						values.put(name,  value);
					}
				}
			}
		}
	}

	public String toXML(){
		// Returns null, not an empty element, when there is nothing to write.
		if (values==null||values.isEmpty()){
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("<Context>");
		buf.append("<NVList>");
		for (String key : values.keySet()){
			String value = values.get(key);
			// Null values are written as empty V elements.
			if (value==null){
				value = "";
			}
			buf.append("<NV>")
			.append("<N>").append(XMLUtil.escape(key)).append("</N>")
			.append("<V>").append(XMLUtil.escape(value)).append("</V>")
			.append("</NV>");
		}
		buf.append("</NVList>");
		buf.append("</Context>");
		return buf.toString();
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}
}
