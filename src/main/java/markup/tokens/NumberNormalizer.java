package markup.tokens;

import html.HtmlSerializer;

import app.regex.RegexPattern;

import app.regex.PatternCache;
import app.regex.PatternCache.CompiledPattern;

import java.util.List;
import java.util.regex.Matcher;

public final class NumberNormalizer {

	static final HtmlSerializer serializer = new HtmlSerializer();
	private static final CompiledPattern ORDINAL_PATTERN = PatternCache.compile("\\b\\d{1,10}[a-z]{2}\\b");
	/**
	 * Splits after '>' or a space and before '<', so those characters stay in the pieces.
	 */
	static final CompiledPattern TOKEN_SPLIT_PATTERN = PatternCache.compile("(?<=[> ])|(?=<)");
	static final CompiledPattern WHITESPACE_PATTERN = PatternCache.compile("\\s+");
	private static final CompiledPattern ALPHANUMERIC_PATTERN = PatternCache.compile("\\w{1,20}\\d\\w{1,20}");
	private static final CompiledPattern DIGITS_PATTERN = PatternCache.compile("\\d+");

	/**
	 * replace any tokens that can be interpreted as numbers or potential IDs with a digit placeholder
	 */
	void normalizeNumbers(List<String> tokens) {
		int size = tokens.size();
		for(int index = 0; index < size; index++) {
			String token = tokens.get(index);
			// All replacements below work on the pattern form of the token, not on the raw text.
			String preprocessed = RegexPattern.toPattern(token);
			
			Matcher m = DIGITS_PATTERN.matcher(preprocessed, PatternCache.iterationLimit());
			Integer maxDigits = null;
			
			// Digit runs inside words count too: "a 7 x12345" gives n = 5, so the word "7" becomes
			// \d{1,5}.
			while(m.find()) {
				int foundLength = m.group().length();
				if(maxDigits == null || maxDigits.intValue() < foundLength)
					maxDigits = foundLength;
			}
			// digit words become \d{1,n}, n being the longest digit run of the token
			if(maxDigits != null) {
				final Integer digitCount = maxDigits;
				preprocessed = replaceWords(preprocessed, DIGITS_PATTERN.toString(), new Replacement() {
					@Override
					public String getText() {
						// Four backslashes in source are two in the string, which
						// appendReplacement turns into one, giving \d{1,n}.
						return "\\\\d{1," + digitCount + "}";
					}

				});
			}
			
			// replace ordinals: 1st, 2nd, ...
			preprocessed = replaceLiteral(preprocessed, ORDINAL_PATTERN.toString());
			// replace words containing digits in some position (alphanumeric
			// strings)
			preprocessed = replaceLiteral(preprocessed, ALPHANUMERIC_PATTERN.toString());
			tokens.set(index, preprocessed);
		}

	}

	private String replaceLiteral(String text, String regex) {
		return replaceWords(text, regex, new Replacement() {
			private String escaped;
			{
				// Doubled backslashes make appendReplacement insert the regex source literally, so
				// a matching word is replaced by the regex itself.
				this.escaped = regex.replaceAll("\\\\", "\\\\\\\\");
			}

			@Override
			public String getText() {
				return escaped;
			}

		});
	}

	/**
	 * replace each space-separated word matching the given regex with the supplied replacement
	 */
	private static String replaceWords(String text, String regex, Replacement replacement) {
		// A word has start or a space before it and a space or end after it; the lookahead leaves
		// that space for the next word.
		CompiledPattern p = PatternCache.compile("(^| )(" + regex + ")(?= |$)");
		Matcher m = p.matcher(text, PatternCache.iterationLimit());
		StringBuffer sb = new StringBuffer();
		for(; m.find(); m.appendReplacement(sb, m.group(1) + replacement.getText()));
		m.appendTail(sb);
		return sb.toString();
	}
	
}
