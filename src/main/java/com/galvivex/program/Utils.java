/*
 * Builds a multiline Pattern from a fragment, padding it with .* so a bare fragment matches inside
 * longer text.
 */
package com.galvivex.program;

import java.util.regex.Pattern;

public class Utils {
	public static Pattern getRegexpPattern(String regexp, boolean ignoreCase) {
		String newRegexp = regexp;
		if (regexp.startsWith("(?")) { // fully specified regexp
			// ignoreCase is not applied to this form.
			return Pattern.compile(regexp);
		}	
		// Example: "abc" becomes "(?m).*abc.*", while "^abc$" becomes "(?m)^abc$".
		if (!(newRegexp.startsWith(".") || newRegexp.startsWith("^"))) {
			newRegexp = ".*" + newRegexp;
		}
		if (!(newRegexp.endsWith("*") || newRegexp.endsWith("$"))) {
			newRegexp = newRegexp + ".*";
		}
		newRegexp = "(?m)" + newRegexp;
		return Pattern.compile(newRegexp, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);

	}
}
