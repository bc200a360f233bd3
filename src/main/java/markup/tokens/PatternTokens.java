/*
 * Each PatternToken pairs a pattern compiled through PatternCache with a replaceMatch that returns
 * regex text for the matched span. The word and digit tokens generalise plain text, and the tag
 * tokens rewrite regex text that already contains tag groups. The anonymous tokens' field
 * initializers read the static strings above them, and static fields initialize in textual order,
 * so those strings must stay declared before every token that uses them.
 */
package markup.tokens;

import app.regex.RegexPattern;

import app.regex.PatternCache;

import java.util.regex.Matcher;

/**
 * Pattern and replacement pairs that turn literal text and markup into more general regular expressions.
 */
final public class PatternTokens
{
	private static String regexSpecials = RegexPattern.quote("\\{}[]()^$&.*?+");

	/**
	 * Lookbehind used in place of \b: a word may start at the beginning of input, after a non-word
	 * character outside regexSpecials such as a space, or after a backslash-escaped special, but
	 * not directly after a bare special such as (.
	 */
	private static String wordStartBoundary = "(?<=^|[\\W&&[^" + regexSpecials + "]]|\\\\[" + regexSpecials + "])";
	private static String wordEndBoundary =   "(?=$|[\\W&&[^" + regexSpecials + "]]|\\\\[" + regexSpecials + "])";

	private static String wordExcludedChars = "&\\{}[]()<>:";
	/**
	 * A word character followed by word characters or punctuation other than wordExcludedChars, so
	 * "e.g." is one token while "foo(bar" stops after "foo".
	 */
	private static String wordPattern = "\\w[\\w\\p{Punct}&&[^" + RegexPattern.quote(wordExcludedChars) + "]]*";


	static PatternToken digitRunNormalizer = new PatternToken()
	{
		private PatternCache.CompiledPattern digitRunPattern = PatternCache.compile("\\b\\d+\\b");

		@Override public final PatternCache.CompiledPattern getPattern() {
			return digitRunPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			// Example: "7" gives \b\d\b and "2024" gives \b\d{4}\b, so the digit count is kept;
			// the digits in "a12" never match because of \b.
			if (result.group().length() == 1)
				return "\\b\\d\\b";
			else
				return "\\b\\d{" + result.group().length() + "}\\b";
		}
	};

	static PatternToken digitRunPossessive = new PatternToken()
	{
		private PatternCache.CompiledPattern digitRunPattern = PatternCache.compile("\\b\\d++\\b");

		@Override public final PatternCache.CompiledPattern getPattern() {
			return digitRunPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			return digitRunPattern.toString();
		}
	};

	static PatternToken ordinalSuffix = new PatternToken()
	{
		// A number with a two-letter suffix such as "21st" matches, but a run of more than ten
		// digits does not.
		private PatternCache.CompiledPattern ordinalPattern = PatternCache.compile("\\b\\d{1,10}[a-z]{2}\\b");

		@Override public final PatternCache.CompiledPattern getPattern() {
			return ordinalPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			return ordinalPattern.toString();
		}
	};

	static PatternToken wordToken = new PatternToken()
	{
		// The replacement marks word edges with plain \b, not with the lookarounds used to find
		// the word.
		private String wordText = "\\b" + wordPattern + "\\b";
		private PatternCache.CompiledPattern wordTokenPattern =
			PatternCache.compile(wordStartBoundary + PatternTokens.wordPattern + wordEndBoundary);

		@Override public final PatternCache.CompiledPattern getPattern() {
			return wordTokenPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			return wordText;
		}
	};


	static PatternToken phraseToken = new PatternToken()
	{
		// Phrase words allow only word characters and apostrophes, joined by single spaces, so
		// "don't stop now" is one match and a comma ends it.
		private String phraseText = "\\b\\w[\\w']*\\b( \\b\\w[\\w']*\\b)*";
		private PatternCache.CompiledPattern phrasePattern =
			PatternCache.compile(wordStartBoundary + "\\w[\\w']*" + wordEndBoundary
			               + "( " + wordStartBoundary + "\\w[\\w']*" + wordEndBoundary + ")*");

		@Override public final PatternCache.CompiledPattern getPattern() {
			return phrasePattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			return phraseText;
		}
	};


	static PatternToken singleWordToken = new PatternToken()
	{
		private PatternCache.CompiledPattern singleWordPattern =
			PatternCache.compile(wordStartBoundary + "\\w[\\w']*" + wordEndBoundary);
		private String singleWordText = "\\b\\w[\\w']*\\b";

		@Override public final PatternCache.CompiledPattern getPattern() {
			return singleWordPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			return singleWordText;
		}
	};


	static PatternToken wordSequenceToken = new PatternToken()
	{
		// Matches space-joined runs of wordPattern tokens and replaces the whole run with one
		// repeating expression.
		private String wordSequenceBody =
		    wordStartBoundary + wordPattern + wordEndBoundary
		    + "( " + wordStartBoundary + wordPattern + wordEndBoundary + ")*";
		private String wordSequenceText = "\\b" + wordPattern + "\\b( \\b" + wordPattern + "\\b)*";
		private PatternCache.CompiledPattern wordSequencePattern =
		    PatternCache.compile(wordStartBoundary + wordSequenceBody + wordEndBoundary);

		@Override public final PatternCache.CompiledPattern getPattern() {
			return wordSequencePattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			return wordSequenceText;
		}
	};


	static PatternToken repeatedTagGroup = new PatternToken()
	{
		// Matches regex text: group 1 is one atomic tag group followed by the between-tags class,
		// group 2 captures its tag name, and group 3 uses \2 to take each directly following group
		// with the same tag name.
		private PatternCache.CompiledPattern tagGroupPattern = PatternCache.compile
			("(" +
			 "\\(\\?><([^>/]+)>" + RegexPattern.quote(".*?") + "</\\2>\\)" + RegexPattern.quote("[^<>]*?") + ""  +
			 ")" +
			 "(" +
			 "\\(\\?><\\2>" + RegexPattern.quote(".*?") + "</\\2>\\)" + RegexPattern.quote("[^<>]*?") + "" +
			 ")*"
			);

		@Override public final PatternCache.CompiledPattern getPattern() {
			return tagGroupPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			// The copies matched by group 3 are dropped, so any number of consecutive same-tag
			// groups becomes (group 1)+?.
			return "(" + result.group(1) + ")+?";
		}
	};


	static PatternToken textBetweenTags = new PatternToken()
	{
		private PatternCache.CompiledPattern textPattern
		                       = PatternCache.compile(RegexPattern.quote("[^<>]*?"));

		@Override public final PatternCache.CompiledPattern getPattern() {
			return textPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			return "[^<>]*?";
		}
	};


	static PatternToken emptyTagPairs = new PatternToken()
	{
		private PatternCache.CompiledPattern emptyTagPattern = PatternCache.compile
			("(" +
			 "\\(\\?><([^>/]+)>\\.\\*\\?</\\2>\\)" +
			 ")" +
			 "(" +
			 "\\(\\?><\\2>\\.\\*\\?</\\2>\\)" +
			 ")*"
			);

		@Override public final PatternCache.CompiledPattern getPattern() {
			return emptyTagPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			// Example: (?><br>.*?</br>)(?><br>.*?</br>) becomes (?><br>.*?</br>)+?.
			return result.group(1) + "+?";
		}
	};


	static PatternToken selfClosingRepeats = new PatternToken()
	{
		// Because [^>/]+ excludes '/', a tag with a slash inside an attribute value does not
		// match.
		private PatternCache.CompiledPattern selfClosingPattern = PatternCache.compile
			("(<[^>/]+/>)(\\1)*");

		@Override public final PatternCache.CompiledPattern getPattern() {
			return selfClosingPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			// Example: <br/><br/><br/> and a single <br/> both become (?><br/>)+?.
			return "(?>" + result.group(1) + ")+?";
		}
	};


	static PatternToken openingTagNormalizer = new PatternToken()
	{
		// The tag name stops at a space, '/' or '>', so closing tags such as </a> never match;
		// group 2 keeps either > or />.
		private PatternCache.CompiledPattern openTagPattern = PatternCache.compile
			("<([^>/ ]+)(?:| .*?)(/?>)");

		@Override public final PatternCache.CompiledPattern getPattern() {
			return openTagPattern;
		}

		@Override public final String replaceMatch(Matcher result) {
			// Example: <a href="x"> becomes <a[^/>]*?>, which accepts any attributes, and <img/>
			// becomes <img[^/>]*?/>.
			return "<" + result.group(1) + "[^/>]*?" + result.group(2);
		}
	};
}
