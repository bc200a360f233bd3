/*
 * A jregex Replacer built from a RegexPattern's compiled pattern, with replaceAll as another name
 * for replace.
 */
package app.regex;

import jregex.Replacer;
import jregex.Substitution;

public class PatternReplacer extends Replacer {

	public PatternReplacer(RegexPattern pattern, Substitution substitution) {
		super(pattern.pattern, substitution);
	}

	public PatternReplacer(RegexPattern pattern, String substitution) {
		super(pattern.pattern, substitution);
	}

	public String replaceAll(String input) {
		return replace(input);
	}
}
