/*
 * A token holding a cached compiled pattern, which also builds replacement text from a match.
 */
package markup.tokens;

import java.util.regex.Matcher;

import app.regex.PatternCache;

public interface PatternToken {

	PatternCache.CompiledPattern getPattern();

	String replaceMatch(Matcher result);
}
