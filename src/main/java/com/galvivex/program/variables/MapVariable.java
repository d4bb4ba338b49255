/*
 * Wraps an ordered string map and converts it to and from the text "[k1=v1][k2=v2]". Parsing runs
 * in two stages: ListVariable.getStringTokens splits the bracket groups with isMap set, then
 * getKeyValPair splits each group at its single unescaped '=' and resolves the "\=" escapes. The
 * validate method fills a map the caller supplies and returns error messages rather than throwing.
 */
package com.galvivex.program.variables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapVariable implements Serializable{

	private static final long serialVersionUID = -5203669325141101389L;
	private Map<String,String> map = new LinkedHashMap<String, String>(1);
	private static String mapSample="Map Value should be of form [key1=value1][key2=value2]...\n"+
										"Please note that characters '[',']' and '=' are special and can be escaped by prefixing with '\\' if they appear in the value.\n"+
										"Example [red=apple][closeBracket=\\]]";

	public static String getMapSample() {
		return mapSample;
	}
	MapVariable(Map<String, String> map) {
		this.map = map;		
	}
	public Map<String,String> getValue() {
		return map;
	}
	public String toString() {
		StringBuilder result = new StringBuilder("");
		if (map != null && map.size() > 0) {
			for (String key : map.keySet()) {
				String fkey=key;
				
				if (fkey != null && !fkey.isEmpty()) {
					fkey = key.replace("[", "\\[").replace("]", "\\]").replace("=", "\\=");							
				}
				String fval = map.get(key);
				if (fval != null && !fval.isEmpty()) {
					fval = fval.replace("[", "\\[").replace("]", "\\]").replace("=", "\\=");						
				}
				// A null value prints as the text "null" through string concatenation.
				result = result.append("["+fkey+"="+
						fval
						+"]");
			}
		}
		return result.toString();
	}

	public static List<String> getKeyValPair(String kvPair, Map<String,String> kvTokens) {
		List<String> errors = new ArrayList<String>();
		if (kvPair == null || kvPair.isEmpty()) {
			return errors;
		}
			
		char[] charArray = kvPair.toCharArray();
		// These early checks only add an error, and the scan below still runs. Every input they
		// flag also fails the final check, so one bad pair can give two messages.
		if (charArray[0] == '=' || charArray.length<3 || 
				(charArray[charArray.length-1] == '=' &&
				charArray[charArray.length-2] != '\\')) {
			errors.add("Map value not properly specified\n"+mapSample);
		}
		
		boolean isColExists = false;
		StringBuilder key = new StringBuilder("");
		StringBuilder val = new StringBuilder("");
		char prevCh = ' ';
		int noOfDel = 0;
		
		for(char ch : charArray ) {
			// Each unescaped '=' counts as a delimiter. From the first one on, characters go to
			// the value.
			if (ch == '=' && prevCh != '\\') {				
				noOfDel++;
				isColExists=true;
				prevCh =ch;
				continue;
			}
			if (!isColExists) {
				// For "\=", the stored backslash is removed, so "a\=b=c" gives key "a=b" and value
				// "c".
				if (ch == '=' && prevCh == '\\') {
					if (key.length() > 0) {
						key = key.deleteCharAt(key.length()-1);
					}
				}
				key = key.append(ch);
			}
			else {
				
				if (ch == '=' && prevCh == '\\') {
					if (val.length() > 0 ) {
						val = val.deleteCharAt(val.length()-1);
					}
				}
				val = val.append(ch);
			}
			prevCh = ch;

		}
		// The pair needs exactly one delimiter and a non-empty key and value, so "a=b=c" fails. A
		// key that is already present is overwritten.
		if (!key.toString().isEmpty() && !val.toString().isEmpty() && isColExists && noOfDel == 1) {
			kvTokens.put(key.toString(), val.toString());
		}
		else {
			errors.add("Invalid Key Value pair(s)\n"+mapSample);
		}
		return errors;
	}
	
	public static List<String> getKeyValueTokens(String strVal, Map<String,String> kvTokens) {
		List<String> errors = new ArrayList<String>();
		if (strVal==null || strVal.length() <= 0 ) {
			return errors;
		}
		List<String> listVals = new ArrayList<String>();
		// Bracket errors from the scanner end parsing before any pair is put into the map.
		errors = ListVariable.getStringTokens(strVal,listVals,true);
		if (errors != null && errors.size()>0) {
			return errors;
		}
		if (listVals.isEmpty()) {
			return errors;
		}
		
		for (String kvPair : listVals) {
			// errors is replaced on each pass, so it ends empty when every pair succeeds. Pairs
			// stored before a failing one stay in kvTokens.
			errors = getKeyValPair(kvPair,kvTokens);
			if (errors != null && errors.size()>0) {
				break;
			}
		}
		
		return errors;
		
	}
		
	
	public static List<String> validateAndPopulateMapFromString(String text, Map<String,String> output) {
		List<String> errors = new ArrayList<String>();
		if (output == null ) {
			errors.add("Invalid Map variable\n"+mapSample);
		}
		else {
			
			try{
				// A null text throws here and is reported through the catch as an invalid value.
				if (text.length() > 0) {
					errors = getKeyValueTokens(text, output);					
				}
			
			
			}
			catch(Exception ex) {
				errors.add("Invalid "+VariableType.MAP+" value: "+text+"\n" + mapSample);
			}			
		}
		
		return errors;
		
	
	}
	
}
