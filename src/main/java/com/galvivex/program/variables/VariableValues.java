/*
 * Holds a map from variable names to values and moves it between CSV rows, XML and text
 * substitution. Loaders turn raw text into typed objects through each VariableDefinition's
 * createObject. Only names in the definitions map are read. Substitution and toXML read the same
 * map back, turning each value into text with toString.
 */
package com.galvivex.program.variables;

import com.csvreader.CsvReader;
import com.galvivex.nccm.api.utils.XMLUtil;
import com.galvivex.program.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class VariableValues implements Serializable {

	private static final long serialVersionUID = -5023359947661966345L;

	Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Puts one entry per definition, each holding that definition's default value; a null map
	 * gives an empty instance.
	 */
	public static VariableValues initializeDefaultValues(
			Map<String, VariableDefinition> defs) {
		VariableValues v = new VariableValues();
		if (defs != null) {
			for (String var : defs.keySet()) {
				v.values.put(var, defs.get(var).createDefaultValue());
			}
		}
		return v;
	}

	/**
	 * Reads the CSV column named after each definition key from the reader's current record, so
	 * defs must not be null.
	 */
	public static VariableValues loadFromCsv(CsvReader csvReader,
			Map<String, VariableDefinition> defs) throws Exception {
		VariableValues vals = new VariableValues();
		for (String key : defs.keySet()) {
			String s = csvReader.get(key);
			Object o = defs.get(key).createObject(s);
			vals.values.put(key, o);
		}
		return vals;
	}

	public Object getValue(String varName) {
		return values.get(varName);
	}

	public Map<String, Object> getAllValues() {
		return values;
	}
	
	/**
	 * Without any stored values the input is returned unchanged, since the helper returns null.
	 */
	public String substituteVariables(String input) {
		String output = input;
		Map<String, Collection<String>> res = getVariableValues();
		if(res != null && !res.isEmpty()) {
			return Context.substituteVariables(input, res);
		}
		return output;
	}

	/**
	 * Wraps each value in a one-element collection; a null value becomes an empty string.
	 */
	private Map<String, Collection<String>> getVariableValues() {
		if(values != null && !values.isEmpty()) {
			Map<String, Collection<String>> res = new HashMap<String, Collection<String>>();
			for(String var : values.keySet()){
				Object o = values.get(var);
				Collection<String> v = new ArrayList<String>();
				v.add(o!=null ? o.toString() : "");
				res.put(var, v);
			}
			return res;
		}
		return null;
	}
	
	public void addVariableValue(String variableId, Object value) {
		values.put(variableId, value);
	}

	/**
	 * Each failure message is prefixed with the definition's display string and a colon; null, not
	 * an empty list, means all inputs passed.
	 */
	public List<String> validateInputs(Map<String, VariableDefinition> userInputs) {
		List<String> res = new ArrayList<String>();
		for(String id : userInputs.keySet()) {
			VariableDefinition def = userInputs.get(id);
			Object v = values.get(id);
			String msg = def.validateValue(v);
			if(msg != null && !msg.isEmpty()) {
				res.add(def.getDisplayString()+":"+msg);
			}
		}
		if(res.isEmpty()) {
			return null;
		}
		return res;
	}

	/**
	 * Starts from defaults, so an entry missing its N or V child, or naming an unknown variable,
	 * keeps its default value.
	 */
	public static VariableValues loadFromXML(Element valuesElem, Map<String, VariableDefinition> defs) throws Exception {
		VariableValues v = initializeDefaultValues(defs);
		List<Element> valElemList = XMLUtil.getFirstLevelChildElements(valuesElem);
		if(valElemList != null && !valElemList.isEmpty()) {
			for(Element valElem : valElemList) {
				String varName = XMLUtil.getChildText(valElem,"N");
				if(varName == null) continue;
				Element vElem = XMLUtil.getFirstLevelChildElementByTagName(valElem,"V");
				if(vElem == null) continue;
				String val = XMLUtil.getChildText(vElem, "Scalar");
				VariableDefinition d = defs.get(varName);
				if(d == null) continue;
				v.values.put(varName, d.createObject(val));
			}
		}
		return v;
	}

	/**
	 * Writes an NV element with escaped N and Scalar text for each defined name whose value is
	 * non-null; returns null when defs is null or empty.
	 */
	public String toXML(Map<String, VariableDefinition> defs) {
		if(defs != null && !defs.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("<Var>");
			for(String v : defs.keySet()) {
				if(values.get(v) != null){
					sb.append("<NV>");
					sb.append("<N>"+ XMLUtil.escape(v) +"</N>");
					sb.append("<V><Scalar>"+ XMLUtil.escape(values.get(v).toString()) +"</Scalar></V>");
					sb.append("</NV>");
				}
			}
			sb.append("</Var>");
			return sb.toString();
		}
		return null;
	}
	
	

}
