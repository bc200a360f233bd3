package app.regex;

import jregex.Matcher;

public class RegexMatcher {
	private final Matcher matcher;

	RegexMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	public boolean find() {
		return matcher.find();
	}

	public boolean matches() {
		return matcher.matches();
	}

	public String group(int n) {
		return matcher.group(n);
	}

	public String namedGroup(String name) {
		return matcher.group(name);
	}

	/** The whole input with every match replaced; $n and ${name} in the replacement refer to groups. */
	public String replaceAll(String replacement) {
		return matcher.pattern().replacer(replacement).replace(matcher.target());
	}

	/** The whole input with the current match replaced by the literal replacement. */
	public String replaceMatch(String replacement) {
		return matcher.prefix() + replacement + matcher.suffix();
	}
}
