/*
 * Describes one declared variable: its identifier, title, description, type, optional inner and
 * value type names, default, required flag and allowed values. loadFromXML reads these from XML,
 * converts the default through createObject, then runs validate. getXML writes the same tags back.
 * createObject turns text into a typed value, using MapVariable and ListVariable for the bracketed
 * forms, while validateValue checks text without keeping the result. type must be set before
 * createObject, validateValue, toString or getXML is called.
 */
package com.galvivex.program.variables;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class VariableDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String description;
	private VariableType type;
	private String keyType;
	private String valueType;
	/**
	 * Holds what createObject built from the Default text, for example a Long for INT or a
	 * MapVariable for MAP.
	 */
	private Object defaultVal;
	private boolean isRequired;
	private Set<String> lovs = new LinkedHashSet<String>();

	public String getXML(String indent, String tagName) {
		StringBuilder sb = new StringBuilder();
		sb.append(indent + "\n<" + tagName + " identifier=\"" + id + "\">");
		if (title != null) {
			sb.append(indent + "  <Title>" + XMLUtil.escape(title) + "</Title>\r\n");
		}
		if (description != null) {
			sb.append(indent + "  <Description>" + XMLUtil.escape(description) + "</Description>\r\n");
		}

		sb.append(indent + "  <Type>" + XMLUtil.escape(type.name()) + "</Type>\r\n");
		if (keyType != null) {
			sb.append(indent + "  <InnerType>" + XMLUtil.escape(keyType) + "</InnerType>\r\n");
		}
		if (valueType != null) {
			sb.append(indent + "  <ValueType>" + XMLUtil.escape(valueType) + "</ValueType>\r\n");
		}

		sb.append(indent + "  <Required>" + isRequired + "</Required>\r\n");
		if (lovs != null && !lovs.isEmpty()) {
			sb.append(indent + "  <LOVList>\r\n");
			for (String val : lovs) {
				sb.append(indent + "  <LOV><Value>" + XMLUtil.escape(val) + "</Value></LOV>\r\n");
			}
			sb.append(indent + "  </LOVList>\r\n");
		}
		// The default is written through toString. MapVariable and ListVariable produce the
		// escaped bracket form, which loadFromXML can parse back.
		if (defaultVal != null) {
			sb.append(indent + "  <Default>" + XMLUtil.escape(defaultVal.toString()) + "</Default>\r\n");
		}
		sb.append("</" + tagName + ">");
		return sb.toString();
	}
	
	public static VariableDefinition loadFromXML(Element elem) throws Exception {
		VariableDefinition def = new VariableDefinition();

		def.id = elem.getAttribute("identifier");

		def.title = XMLUtil.getChildText(elem, "Title");
		def.description = XMLUtil.getChildText(elem, "Description");
		String typeStr = XMLUtil.getChildText(elem, "Type");
		// valueOf throws both for a missing name (null) and for an unknown one, and both cases
		// become one message that names the variable.
		try {
			def.type = VariableType.valueOf(typeStr);
		} catch (Exception ex) {
			throw new Exception("Variable Type for '" + def.id + "' is "
					+ (typeStr == null ? " not given " : " Unknown " + typeStr));
		}

		def.keyType = XMLUtil.getChildText(elem, "InnerType");
		def.valueType = XMLUtil.getChildText(elem, "ValueType");
		def.isRequired = XMLUtil.getChildTextAsBoolean(elem, "Required", true);

		String defValStr = XMLUtil.getChildText(elem, "Default");

		// type is already set here, and createObject relies on it to pick the conversion.
		if (defValStr != null) {
			def.defaultVal = def.createObject(defValStr);
		}
		Element lovListElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "LOVList");
		if (lovListElem != null) {
			// Every first-level child of LOVList is read, whatever its tag. Children without a
			// non-empty Value are skipped, and the set drops repeats.
			List<Element> lList = XMLUtil.getFirstLevelChildElements(lovListElem);
			if (lList != null && !lList.isEmpty()) {
				for (Element le : lList) {
					String value = XMLUtil.getChildText(le, "Value");
					if (value != null && !value.isEmpty())
						def.lovs.add(value);
				}
			}
		}

		def.validate();

		return def;
	}
	
	/**
	 * Returns null when the value is acceptable and a message otherwise, and a valid BOOLEAN
	 * returns an empty string. A null or blank value passes only when the variable is optional.
	 */
	public String validateValue(Object val){
		if (val == null || val.toString().trim().isEmpty()) {
			if (isRequired) {
				return "Value is required";
			}
			else {
				return null;
			}
		}
		String valStr = val.toString().trim();
		// When val is the string "null", the suffix is left off. Otherwise "12a" for INT gives
		// "Invalid INT value :12a".
		String errMsg = "Invalid " + type.name() + " value "+(val.equals("null")?"":":"+val);
		switch (type) {
		case BOOLEAN:
			if (valStr.equals("true") || valStr.equals("false")) {
				return "";
			} else {
				return errMsg;
			}
		case STRING:
			return null;
		case INT:
		
			try {
				// The value is parsed as a 64-bit long, so "1.5" and values beyond that range are
				// rejected.
				Long.parseLong(valStr);
				return null;
			} catch (Exception ex) {
				return errMsg; 
			}

		case DOUBLE:
			try {
				Double.parseDouble(valStr);
				return null;
			} catch (Exception ex) {
				return errMsg; 
			}
		case MAP:
			try{
				
				// The map is built only to collect parse errors and is then discarded. Any error
				// becomes a generic message with the map sample.
				if (valStr.length() > 0) {
					Map<String,String> mapObj = new HashMap<String,String>();
					List<String> mapErrors =MapVariable.validateAndPopulateMapFromString(valStr, mapObj);
					if (mapErrors != null && !mapErrors.isEmpty()) {
						throw new Exception(mapErrors.get(0));
					}
				}
			}
			catch(Exception ex) {
				return  "Invalid " + type.name() + " value: " + val+"\n"+MapVariable.getMapSample();
			}
			return null;
		case LIST:
			try{
				if (valStr.length() > 0) {
					List<String> listObj = new ArrayList<String>();
					List<String> listErrors = ListVariable.validateAndPopulateListFromString(valStr,listObj);
					if (listErrors != null && !listErrors.isEmpty()) {
						throw new Exception(listErrors.get(0));
					}
				}
			}
			catch(Exception ex) {
				return  "Invalid " + type.name() + " value: " + val+"\n"+ListVariable.getListSample();
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Checks, in order, that the identifier is present, its form, the type, that each allowed
	 * value converts, and the title. It throws on the first failure.
	 */
	private void validate() throws Exception {

		if (id == null || id.isEmpty()) {
			throw new Exception("Identifier not given");
		}
		String idError = isValidIdentifier(id);
		if (idError != null) {
			throw new Exception(id + " is invalid. " + idError);
		}
		if (type == null) {
			throw new Exception("Variable Type for " + id + " is unknown or not given");
		}

		if (lovs != null && !lovs.isEmpty()) {
			for (String l : lovs) {
				// The result is discarded. The call is there so that an allowed value which cannot
				// be converted to the type throws.
				createObject(l);
			}
		}

		if (title == null || title.isEmpty()) {
			throw new Exception("Title not given for input: " + id);
		}
	}
	
	/**
	 * Non-scalar types add the inner type in brackets, and map types also the value type. For
	 * example, keyType "STRING" and valueType "INT" give "<type>[STRING,INT] _m".
	 */
	public String toString() {
		String text = type.name();
		if (!isScalar() && keyType != null) {
			text += "[" + keyType;
			if (type.isMap() && valueType != null) {
				text += "," + valueType;
			}
			text += "]";
		}
		text += " " + id;
		return text;
	}
	
	private boolean isScalar() {
		return type.isScalar();
	}

	/**
	 * Returns null when the identifier is valid and a message otherwise. It must start with '_',
	 * have at least one more character, and use only letters, digits or '_'. So "_a1" passes, "a1"
	 * and "_" fail, and "_a-b" fails on '-'.
	 */
	public static String isValidIdentifier(String s) {
		if (!(s.length() > 1 && s.charAt(0) == '_')) {
			return "should start with '_' and should be at least two characters";
		} else {
			for (int i = 1; i < s.length(); i++) {
				if (!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '_') {
					return "should only contains alphaNumeric or '_' characters";
				}
			}
		}
		return null;
	}



	
	
	
	/**
	 * Converts text to this type's value: Long, Double, Boolean, the text itself for STRING, or a
	 * MapVariable or ListVariable. Null text returns null. Bad numbers throw
	 * NumberFormatException, and map or list parse errors throw with the first message.
	 */
	public Object createObject(String text) throws Exception {
		if (text == null) {

			return text;
		}
		switch (type) {

		case INT:
			text = text.trim();
			// Blank INT text returns an empty String, whereas blank DOUBLE and BOOLEAN text
			// returns null.
			if (text.isEmpty()) {
				return "";
			}
			return Long.valueOf(text);

		case STRING:
			return text;
		case DOUBLE:
			text = text.trim();
			if (text.isEmpty()) {
				return null;
			}
			return Double.valueOf(text);

		case BOOLEAN:
			text = text.trim();
			if (text.isEmpty()) {
				return null;
			}
			// Boolean.valueOf gives true only for "true" in any case, so other text such as "yes"
			// gives false without an error.
			return Boolean.valueOf(text);

		case MAP:
			// LinkedHashMap keeps the pairs in their written order, which is the order toString
			// writes back.
			Map<String, String> mapObj = new LinkedHashMap<String, String>();
			List<String> mapErrors = MapVariable.validateAndPopulateMapFromString(
					text, mapObj);
			if (mapErrors != null && mapErrors.size() > 0) {
				throw new Exception(mapErrors.get(0));
			}
			MapVariable map = new MapVariable(mapObj);

			return map;

		case LIST:
			List<String> listObj = new ArrayList<String>();
			List<String> listErrors = ListVariable.validateAndPopulateListFromString(
					text, listObj);

			if (listErrors != null && listErrors.size() > 0)
				throw new Exception(listErrors.get(0));
			ListVariable list = new ListVariable(listObj);
			return list;
		default:
			throw new Exception("Variable type " + type + " not supported yet");
		}

	}

	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public VariableType getType() {
		return type;
	}
	
	public String getKeyType() {
		return keyType;
	}
	
	public String getValueType() {
		return valueType;
	}
	
	public Object getDefaultVal() {
		return defaultVal;
	}
	
	public boolean isRequired() {
		return isRequired;
	}
	
	public Set<String> getLovs() {
		return lovs;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setType(VariableType type) {
		this.type = type;
	}
	
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	
	public void setValueType(String valueType) {
		this.valueType = valueType;
	}
	
	public void setDefaultVal(Object defaultVal) {
		this.defaultVal = defaultVal;
	}
	
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}
	
	public void setLovs(Set<String> lovs) {
		this.lovs = lovs;
	}

	/**
	 * Returns the stored default itself, so every caller shares one instance.
	 */
	public Object createDefaultValue(){ 
		return this.defaultVal;
	}
	
	public String getDisplayString() {
		if (title != null && !title.isEmpty()) {
			return title;
		} else {
			return id;
		}
	}
}
