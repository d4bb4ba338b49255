/*
 * Wraps a list of strings and converts it to and from the bracketed text "[a][b]", in which '[',
 * ']' and '=' inside a value are escaped with a backslash. getStringTokens is the shared scanner:
 * MapVariable calls it with isMap set to split "[k=v]" groups. Parsing returns error messages
 * instead of throwing, and it appends tokens to a list the caller supplies.
 */
package com.galvivex.program.variables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListVariable implements Serializable{
	private static final long serialVersionUID = -5529938098120043962L;
	private List<String> list = new ArrayList<String>(1);
	private static String listSample="Values for List data type should be of form [samplevalue1][samplevalue2]....\n" +
			"Please note that characters '[',']' and '=' are special and can be escaped by prefixing with '\\' if they appear in the value.\n" +
			"Example [red][black][open \\[ bracket]";

	public static String getListSample() {
		return listSample;
	}
	ListVariable(List<String> list) {
		this.list = list;
	}
	public List<String> getValue() {
		return list;
	}

	public String toString() {
		StringBuilder result = new StringBuilder("");
		if (list != null && list.size() > 0 ) {
			for (String item : list) {
				// Example: the value "a]b" is written as "[a\]b]", which getStringTokens reads
				// back as "a]b".
				item = item.replace("[", "\\[").replace("]", "\\]").replace("=", "\\=");
				result = result.append("["+item+"]");
			}
		}
		return result.toString();
	}
	
	
	public static List<String> getStringTokens(String strVal, List<String> tokens, boolean isMap)  {
		List<String> errors = new ArrayList<String>();
		String type = isMap?"Map":"List";

		if (strVal == null || strVal.isEmpty()) {
			return errors;
		}
		
		char[] charArray = strVal.toCharArray();
		String strTkn = "";
		char prevChar = ' ';
		int noOfLBrcs = 0;
		int noOfRBrcs = 0;
		boolean closedBr = true;
		// A wrong first or last character only records an error. Scanning still runs and may add
		// tokens.
		if (charArray[0] != '[' || charArray[charArray.length-1] != ']') {
			errors.add(type +" value(s) not properly specified\n" + (isMap ? MapVariable.getMapSample():listSample));
		}
		int chCtr = 0;
		int noTkns = 0;
		for (char ch : charArray) {
			chCtr++;
			// closedBr is true while outside a group. A '[' opens a group there, but an unescaped
			// '[' inside a group is an error.
			if (ch == '[' && prevChar != '\\') {
				if (closedBr) {
					closedBr = false;
					prevChar = ch;
					noOfLBrcs++;
					continue;
				}
				else {
					errors.add(type +" value(s) not properly specified\n" + (isMap ? MapVariable.getMapSample():listSample));
					break;
				}
			}
			else if ((ch == ']') && prevChar != '\\') {
				// The blank check trims, but the stored token keeps its spaces, so "[ a ]" yields
				// " a ". Tokens added before a later error stay in tokens.
				if (strTkn.trim().isEmpty()) {
					errors.add(type +" value(s) not properly specified\n" + 
							"Blank values not accepted\n"+(isMap ? MapVariable.getMapSample():listSample));
					break;
				}
				tokens.add(strTkn);
				noTkns++;
				strTkn = "";
				prevChar = ch;
				noOfRBrcs++;
				closedBr  = chCtr != charArray.length;
				continue;
			}
			else if (closedBr) {
				// Only spaces may sit between groups, so "[a] [b]" is accepted.
				if ( ch != ' ') {
					errors.add("Each value should be enclosed in square braces..\n"+ (isMap ? MapVariable.getMapSample():listSample));
					break;
				}
			}
			else {
				if (!isMap && ch == '=' && (prevChar != '\\') ) {
					errors.add(listSample);
					break;
				}
				else if ((ch == '[' || ch == ']' || (!isMap && ch == '=')) && (prevChar == '\\')) {
					strTkn = strTkn.length()-1>=0 ? strTkn.substring(0, strTkn.length()-1):strTkn;
				}
				strTkn=strTkn+ch;
				prevChar = ch;			
			}			
		}
		// Every '[' must be matched by a ']' that produced a token. This catches an unclosed last
		// group such as "[a][b", which gives two '[' but one ']'.
		if(noOfLBrcs == 0 || (noOfLBrcs != noOfRBrcs || noOfLBrcs != noTkns)) {
			errors.add("Invalid list value(s) specified\n" + (isMap?MapVariable.getMapSample():listSample));
		}

		return errors;
	}
	
	public static List<String> validateAndPopulateListFromString(String text, List<String> output){
		List<String> errors = new ArrayList<String>();
		if (output == null) {
			errors.add("Invalid List variable\n"+listSample);
		}
		else {
			try{
				if (!text.isEmpty()) {
					errors = getStringTokens(text, output, false);					
				}
			}
			
			catch(Exception ex) {
				errors.add("Invalid "+VariableType.LIST+" value: "+text+"\n" + listSample);
			}
		}
		return errors;
	}
	

	
}
