/*
 * Holds the known regexes offered for plain text. The static block keeps the six source patterns
 * with their compiled forms in insertion order, and PlainTextStrategy checks them in that order
 * against whole targets. getPatterns returns those six plus four more that are never compiled.
 * Both collections are built once and are unmodifiable.
 */
package markup.tokens;

import app.regex.PatternCache;
import app.regex.PatternCache.CompiledPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PatternRegistry {

	private static final String PATTERN_SOURCES[] = {
			"\\d{1,2}:\\d{1,2}(?:\\.\\d{1,2})?\\s*[aApP][mM]",
			"\\d{1,2}(?:\\w{2,5})?(?: ?,)? \\w{3,12}(?:(?: ?,)? \\d{1,4})?",
			"\\w{3,12} \\d{1,2}(?:\\w{2,5})?(?: ?,)? \\d{1,4}",
			"\\b[\\w.%-]+@(?:[\\p{Alnum}-]+(?> *)\\.(?> *))+\\p{Alpha}{2,4}\\b",
			"\\b(?:http|ftp|https)://[\\w\\-_]+(?:\\.[\\w\\-_]+)+(?:[\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?\\b",
			"\\b\\p{Alpha}[\\p{Alnum} ]+\\d[\\p{Alnum} ]*\\p{Alnum}\\b" };
	static final Map<String, CompiledPattern> COMPILED_PATTERNS;
	private static final List<String> ALL_PATTERNS;

	public static List<String> getPatterns() {
		return ALL_PATTERNS;
	}

	public PatternRegistry() {
	}

	static
	{
		List<String> patterns = new ArrayList<String>();
		// A LinkedHashMap keeps the PATTERN_SOURCES order, so an earlier source wins when several
		// match the same text.
		Map<String, CompiledPattern> patternMap = new LinkedHashMap<String, CompiledPattern>();
		for(String regex : PATTERN_SOURCES) {
			patterns.add(regex);
			patternMap.put(regex, PatternCache.compile(regex));
		}

		// These four are only in ALL_PATTERNS, so they are listed as known patterns but are never
		// tried for whole-text matching.
		patterns.addAll(Arrays.asList(new String[] {
				"(?:\\d[\\., \\-_/\\d]*\\d)|\\d",
				"\\d{1,10}\\p{Alpha}{2,4}",
				"[ \\w&&[^\\d]]&&[\"'\\-\\.,\\!:;]]+",
				"[ \\w&&[\"'\\-\\.,\\!:;]]+"
		}));
		ALL_PATTERNS = Collections.unmodifiableList(patterns);
		COMPILED_PATTERNS = Collections.unmodifiableMap(patternMap);
	}
}
