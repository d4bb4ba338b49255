package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Splits a scalar input, such as configuration text, into blocks. A block starts at a line where
 * the start pattern is found. It ends at a line that wholly matches the end pattern or, when there
 * is none, by indentation. Capture groups from the start line become variables named
 * statementId.N.
 */
public class InputLoopBlock implements IInputVector {

	private static final long serialVersionUID = 3309423660663276021L;
	
	/**
	 * Joins the lines of one block, whatever line ending the input used.
	 */
	public static final String iosNewLine = "\r\n";

	private IInputScalar input;

	private String blockStartExp;
	private boolean startIgnoreCase;

	private String blockEndExp;
	private boolean endIgnoreCase;

	private boolean iosStyleBlocks;
	
	private String statementId;

	public static IInputVector loadFromXML(Element elem, String statementId) throws Exception {
		InputLoopBlock i = new InputLoopBlock();
		i.statementId = statementId;
		Element inputElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "Input");
		if(inputElem == null)
			throw new Exception("No input given for vector input");
		i.input = StatementInputFactory.getScalarInput(inputElem, statementId);
		Element paramsElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "Params");
		if(paramsElem == null) {
			throw new Exception("No Params element not given for Loop Block Input");
		} else {
			Element startElem = XMLUtil.getFirstLevelChildElementByTagName(paramsElem, "Start");
			if(startElem == null)
				throw new Exception("Block Start expression element not given");
			i.blockStartExp = XMLUtil.getText(startElem);
			i.startIgnoreCase = XMLUtil.getAttributeAsBoolean(startElem, "ignoreCase", false);
			if(i.blockStartExp == null || i.blockStartExp.length() == 0)
				throw new Exception("Block starting expression not given");
			// Compiled only to check the syntax. At run time the stored text is compiled again
			// after variable substitution.
			try {
				Pattern.compile(i.blockStartExp);
			} catch(Exception ex) {
				throw new Exception("Illegal regular expression for start of the block: " + i.blockStartExp);
			}

			Element endElem = XMLUtil.getFirstLevelChildElementByTagName(paramsElem, "End");
			if(endElem != null) {
				i.blockEndExp = XMLUtil.getText(endElem);
				i.endIgnoreCase = XMLUtil.getAttributeAsBoolean(endElem, "ignoreCase", false);
				try {
					Pattern.compile(i.blockEndExp);
				} catch(Exception ex) {
					throw new Exception("Illegal regular expression for end of the block: " + i.blockEndExp);
				}
			}

			// IOS-style blocks default to true only when no End element is given.
			boolean b = endElem == null;
			i.iosStyleBlocks = XMLUtil.getChildTextAsBoolean(elem, "IOSConfigBlocks", b);
		}
		return i;
	}

	@Override
	public Iterator<StatementResult> getInputIterator(IContext context,	IParentContext parent) throws Exception {
		String val = input.getScalarInput(context, parent);
		if(val == null)
			return null;
		List<StatementResult> blocks = this.getBlocks(val, context);
		if(blocks == null)
			return null;
		return blocks.iterator();
	}

	private List<StatementResult> getBlocks(String inputStr, IContext context) throws IOException {
		ArrayList<StatementResult> matches = new ArrayList<StatementResult>();
		// Empty input yields null, as does input in which no block is found. Callers treat null as
		// no iterations.
		if(inputStr == null || inputStr.length() == 0)
			return null;

		//replace user variables from block start/end patterns
		final String realStartExp = context.substituteVariables(blockStartExp);
		final String realEndExp = context.substituteVariables(blockEndExp);
		Pattern startPattern = Utils.getRegexpPattern(realStartExp, startIgnoreCase);
		Pattern endPattern = null;
		// An empty end pattern after substitution counts as none, so blocks then end by
		// indentation.
		if(realEndExp != null && realEndExp.length() > 0) {
			endPattern = Utils.getRegexpPattern(realEndExp, endIgnoreCase);
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new StringReader(inputStr));
			String line = reader.readLine();
			boolean inSubmode = false;
			StringBuffer currentSubmode = new StringBuffer();
			String currentSubmodeFirstLine = "";
			int submodeIndent = -1;
			Map<String, String> currentVariables = new HashMap<String, String>();
			while(line != null) {
				if(inSubmode) {
					int newIndent = InputLoopBlock.getIndent(line);
					if(isSubmodeExited(line, startPattern, endPattern, submodeIndent, newIndent, currentSubmodeFirstLine)) {
						//we are exiting the submode
						if(currentSubmodeFirstLine.trim().startsWith("crypto keyring")) {
							while(line.length() != 0 && line.charAt(0) == ' ') {
								line = line.substring(1);
							}
							newIndent = 0;
						}
						// The exiting line may itself open the next block. find() lets the start
						// pattern match anywhere in the line.
						Matcher m = startPattern.matcher(line);
						if(m.find()) {
							//previous submode has been exited and new submode has started
							//set current variables to previous match
							StatementResult sr = new StatementResult(true, currentSubmode.toString(), currentVariables);
							matches.add(sr);
							//this line marks the start of new submode
							//retrieve the variables from this line if any
							int grpCount = m.groupCount();
							// A start pattern without capture groups leaves the block's variables
							// null, not an empty map.
							currentVariables = null;
							if(grpCount >= 1) {
								currentVariables = new HashMap<String, String>(grpCount);
								for(int grp=1;grp<=grpCount;grp++) {
									// Example: with statementId "s1" and the pattern "interface
									// (\S+)", the line "interface Gi0/1" gives s1.1 = Gi0/1.
									currentVariables.put(statementId + "." + grp, m.group(grp));
								}
							}
							currentSubmode = new StringBuffer(line);
							currentSubmodeFirstLine = line;
							inSubmode = true;
							submodeIndent = InputLoopBlock.getIndent(line);
						} else {
							//Submode completed but there is no new submode found
							//set the current variables as matched
							StatementResult sr = new StatementResult(true, currentSubmode.toString(), currentVariables);
							matches.add(sr);
							currentVariables = null;
							currentSubmode = new StringBuffer();
							currentSubmodeFirstLine = "";
							inSubmode = false;
						}
					} else {
						//we are continuing the current submode
						currentSubmode.append(iosNewLine).append(line);
					}
				} else {
					//outside submode, find a new submode to start
					Matcher m = startPattern.matcher(line);
					if(m.find()) {
						//now we are in Submode
						int grpCount = m.groupCount();
						currentVariables = null;
						if(grpCount >= 1) {
							currentVariables = new HashMap<String, String>(grpCount);
							for(int grp=1;grp<=grpCount;grp++) {
								currentVariables.put(statementId + "." + grp, m.group(grp));
							}
						}
						inSubmode = true;
						currentSubmode = new StringBuffer(line);
						currentSubmodeFirstLine = line;
						submodeIndent = getIndent(line);
					}
				}
				//read next line of config
				line = reader.readLine();
			}
			// A block still open at the end of input is kept. An empty buffer means no block is
			// open.
			if(currentSubmode.length() > 0) {
				//end of data reached while in a submode, so store the last block
				StatementResult sr = new StatementResult(true, currentSubmode.toString(), currentVariables);
				matches.add(sr);
			}
		} finally {
			reader.close();
		}
		if(matches.isEmpty())
			return null;
		return matches;
	}

	/**
	 * Counts leading whitespace characters. Example: "  ip address" gives 2.
	 */
	public static int getIndent(String line){
		byte[] b = line.getBytes();
		int indent=0;
		for(int i=0; i<b.length; i++){
			if(!Character.isWhitespace(b[i]))
				break;
			indent++;
		}
		return indent;
	}

	/**
	 * Decides whether newLine closes the block that began at indent submodeIndent. When an end
	 * pattern is given, only that pattern counts, and it must match the whole line.
	 */
	public static boolean isSubmodeExited(String newLine, Pattern start, Pattern end, int submodeIndent, int nextIndent, String currentSubmodeFirstLine) {
		if(end != null) {
			//Use END and next START to know if submode is exited
			//START has been applied outside which returned as true
			Matcher m = end.matcher(newLine);
			return m.matches();
		}
		// A line indented no deeper than the block's first line closes the block, unless the line
		// is blank.
		if(nextIndent <= submodeIndent) {
			if(newLine.trim().length() == 0) {
				//blank lines do not end the submode
				return false;
			}
			//submode is exited whenever indent of new line is same or lower than the start of submode
			return true;
		}
		//new have greater indent which means we can still be in submode
		//now check submode ending with remaining conditions
		String str = "";
		// Example: a submodeIndent of 1 makes " !" an end marker.
		for(int i=0;i<submodeIndent;i++) {
			str = str + " ";
		}
		// A crypto keyring block ends at any "!" line, whatever its indent.
		if(currentSubmodeFirstLine.trim().startsWith("crypto keyring") && newLine.trim().startsWith("!")) {
			//crypto keyring blocks end at a "!" line regardless of its indent
			return true;
		}
		if(newLine.equals(str + "!")) {
			//This can be treated as end of submode as well
			return true;
		}
		// Here the whole line must match the start pattern, unlike the find() used by the caller.
		Matcher m = start.matcher(newLine);
		if(m.matches()) {
			//if indent is just higher than the first line but this line set the start of another submode
			//treat that as first line of another submode
			return true;
		}
		return false;
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<VectorInput>\n");
		sb.append("<Block>\n");
		if(input != null) {
			sb.append(input.toXML());
		}
		sb.append("<Params>\n");
		if(	blockStartExp != null) {
			sb.append("<Start ignoreCase=\"" + startIgnoreCase + "\">" + XMLUtil.escape(blockStartExp) + "</Start>\n");
		}
		if(blockEndExp != null) {
			sb.append("<End ignoreCase=\"" + endIgnoreCase + "\">" + XMLUtil.escape(blockEndExp) + "</End>\n");	
		}
		sb.append("<IOSConfigBlocks>" + iosStyleBlocks + "</IOSConfigBlocks>\n");
		sb.append("</Params>\n");
		sb.append("</Block>\n");
		sb.append("</VectorInput>\n");
		return sb.toString();
	}

}
