/*
 * Loop input that splits the text of a scalar input into items using a regular expression,
 * producing one StatementResult per match. Loading requires an Input element and a Params/Match
 * element, and checks that the pattern compiles. At run time the scalar value is fetched, its line
 * endings are normalised, and user variables are substituted into the pattern. The matches are
 * then turned into results tagged with the statement id.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class InputLoopLine implements IInputVector {

	private static final long serialVersionUID = -5672569174227235643L;

	private IInputScalar	input;

	private String regexp;

	private boolean ignoreCase;
	private String statementId;

	public static IInputVector loadFromXML(Element elem, String statementId) throws Exception {
		InputLoopLine i = new InputLoopLine();
		i.statementId = statementId;
		Element inputElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "Input");
		if(inputElem == null)
			throw new Exception("No input given for vector input");
		i.input = StatementInputFactory.getScalarInput(inputElem, statementId);
		Element paramsElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "Params");
		if(paramsElem == null) {
			throw new Exception("No Params element not given for Line Loop input");
		} else {
			Element matchElem = XMLUtil.getFirstLevelChildElementByTagName(paramsElem, "Match");
			if(matchElem == null)
				throw new Exception("Match expression element not given for Line Loop input");
			i.regexp = XMLUtil.getText(matchElem);
			i.ignoreCase = XMLUtil.getAttributeAsBoolean(matchElem, "ignoreCase", false);
			try {
				// This compile call only checks the syntax at load time. The pattern is compiled
				// again on every run because variables are substituted into it first.
				Pattern.compile(i.regexp);
			} catch(Exception ex) {
				throw new Exception("Invalid Regular Expression " + i.regexp);
			}
		}
		return i;
	}

	@Override
	public Iterator<StatementResult> getInputIterator(IContext context, IParentContext parent) throws Exception {
		String inputStr = input.getScalarInput(context, parent);
		// With no scalar value there is nothing to loop over, so callers receive null rather than
		// an empty iterator.
		if(inputStr == null)
			return null;
		//replace \r\n with \n
		inputStr = inputStr.replaceAll("\r?\n", "\n");
		//replace user inputs in regular expression
		String newExp = context.substituteVariables(regexp);
		// Substitution happens before compiling, so any regex special characters in a variable's
		// value become part of the expression. Because the text now uses \n line ends, a pattern
		// written with \n also matches text that arrived with \r\n.
		Pattern p = Utils.getRegexpPattern(newExp, ignoreCase);
		List<StatementResult> results = StatementResult.getFromRegexpMatches(p.matcher(inputStr), statementId);

		if(results == null)
			return null;
		return results.iterator();
	}

	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<VectorInput>\n");
		sb.append("<Line>\n");
		if(input != null) {
			sb.append(input.toXML());
		}
		sb.append("<Params>\n");
		if(	regexp != null ) {
			sb.append("<Match ignoreCase=\"" + ignoreCase + "\">" + XMLUtil.escape(regexp) + "</Match>\n");
		}
		sb.append("</Params>\n");
		sb.append("</Line>\n");
		sb.append("</VectorInput>\n");
		return sb.toString();
	}
}
