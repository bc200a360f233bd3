package app.regex;

import java.util.ArrayList;
import java.util.List;

import jregex.Matcher;
import jregex.Pattern;
import jregex.PatternSyntaxException;
import jregex.REFlags;
import jregex.Replacer;

public class RegexPattern {
	private static final String METACHARACTERS = "\\^$.|?*+()[]{}&";

	final Pattern pattern;

	public RegexPattern(String regex) {
		this(regex, REFlags.DEFAULT);
	}

	public RegexPattern(String regex, int flags) {
		this.pattern = new Pattern(regex, flags);
	}

	public RegexMatcher matcher(String input) {
		return new RegexMatcher(pattern.matcher(input));
	}

	public boolean matches(String input) {
		return pattern.matches(input);
	}

	/** Splits like String.split: no leading empty part for a zero-width match at 0, trailing empty parts dropped. */
	public String[] split(String input) {
		List<String> parts = new ArrayList<>();
		Matcher m = pattern.matcher(input);
		int pos = 0;
		while (m.find()) {
			if (m.end() == 0) {
				continue;
			}
			parts.add(input.substring(pos, m.start()));
			pos = m.end();
		}
		if (parts.isEmpty()) {
			return new String[] { input };
		}
		parts.add(input.substring(pos));
		int size = parts.size();
		while (size > 0 && parts.get(size - 1).isEmpty()) {
			size--;
		}
		return parts.subList(0, size).toArray(new String[0]);
	}

	/** Replaces every match; $n and ${name} in the replacement refer to groups. */
	public String replaceAll(String input, String replacement) {
		return pattern.replacer(replacement).replace(input);
	}

	/** Replaces every match with the literal replacement. */
	public String replace(String input, String replacement) {
		return new Replacer(pattern, replacement, false).replace(input);
	}

	public static String quote(String text) {
		return escape(text);
	}

	public static String toPattern(String text) {
		return escape(text);
	}

	/** Escapes each metacharacter with a backslash, so the result is valid in jregex and java.util.regex alike. */
	public static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (METACHARACTERS.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static int parseFlag(char c) {
		switch (c) {
		case 'i': return REFlags.IGNORE_CASE;
		case 'm': return REFlags.MULTILINE;
		case 's': return REFlags.DOTALL;
		case 'x': return REFlags.IGNORE_SPACES;
		case 'u': return REFlags.UNICODE;
		case 'X': return REFlags.XML_SCHEMA;
		default: throw new PatternSyntaxException("unknown flag: " + c);
		}
	}

	@Override
	public String toString() {
		return pattern.toString();
	}
}
