package com.galvivex.program;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Holds whether a statement matched, its input text, and captured variables keyed
 * statementId.groupNumber.
 */
public class StatementResult {
	protected String input;

	protected Map<String, String> variables;

	protected boolean matched;

	private StatementResult(){}
	
	public StatementResult(boolean matched, String input,
			Map<String, String> variables) {
		this.matched = matched;
		this.input = input;
		this.variables = variables;
	}
	
	/**
	 * Create a list of StatementResult from a given regular expression Matcher
	 * object.
	 * 
	 * @param matcher
	 *            The matcher containing the String that was matched by the
	 *            regular expression
	 * @return The list of StatementResult, one for each match that was
	 *         encountered while scanning for the regular expression
	 */
	public static ArrayList<StatementResult> getFromRegexpMatches(
			Matcher matcher, String statementId) {
		// One result per find(), each marked matched. Returns null rather than an empty list when
		// nothing matches.
		ArrayList<StatementResult> list = new ArrayList<StatementResult>();

		while (matcher.find()) {
			int grpCount = matcher.groupCount();
			// group(0) is the whole match, and it is stored as the input instead of the full
			// string.
			String matchedStr = matcher.group(0);
			Map<String, String> variables = null;
			// Patterns without groups leave variables null.
			if (grpCount >= 1) {
				variables = new HashMap<String, String>(grpCount);
				for (int i = 1; i <= grpCount; i++) {
					// For statementId 3 and two groups, the keys are 3.1 and 3.2. An optional
					// group that did not participate stores a null value.
					variables.put(statementId + "." + i, matcher.group(i));
				}
			}
			StatementResult res = new StatementResult();
			res.matched = true;
			res.input = matchedStr;
			res.variables = variables;
			list.add(res);
		}

		if (list.isEmpty()) {
			return null;
		}
		return list;
	}

	/**
	 * Create a StatementResult object by applying the given regular expression
	 * to a given String to be matched
	 * 
	 * @param matcher
	 *            The matcher object that can be used to find a match within the
	 *            String that is to be matched
	 * @param positiveCondition
	 *            If set, then the condition is a positive condition[the
	 *            condition matches if the regular expression matches the input
	 *            string], otherwise it is a negative condition[the condition
	 *            matches if the regular expression does not match the input
	 *            String]
	 * @param input
	 *            The actual input to the statement that is used
	 * @param statementId
	 *            The statement identifier of the statement for which the regual
	 *            expression is being applied
	 * @return The StatementResult[created from the given regular expression
	 *         object]
	 */
	public static StatementResult getFromRegexpMatch(Matcher matcher,
			boolean positiveCondition, String input, String statementId) {
		
		StatementResult res = new StatementResult();
		res.input = input;
		
		// With no matcher, the whole input becomes variable statementId.1 and the result is simply
		// positiveCondition.
		if (matcher == null) {
			res.variables = new HashMap<String, String>();
			res.variables.put(statementId + ".1", input);
			res.matched = positiveCondition;
		} else {
			// Only the first match is used.
			boolean found = matcher.find();
			if (found) {
				res.matched = positiveCondition;
				int grpCount = matcher.groupCount();
				if (grpCount >= 1) {
					// Captured groups are recorded even for a negative condition, whose result is
					// then unmatched.
					res.variables = new HashMap<String, String>(grpCount);
					for (int i = 1; i <= grpCount; i++) {
						res.variables.put(statementId + "." + i, matcher
								.group(i));
					}
				}
			} else {
				// A miss counts as matched for a negative condition, and no variables are set.
				res.matched = !positiveCondition;
			}
		}

		return res;
	}

	public boolean isMatched() {
		return matched;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public String getInput() {
		return input;
	}
}
