/*
 * Resolves a language name, a two- or three-letter code, or a tag such as "en-GB" to a
 * three-letter ISO code. It does so through a table built at class load from the JVM's list of ISO
 * languages, with every key normalized the same way as the input.
 */
package app.scraper;

import app.regex.RegexMatcher;
import app.regex.RegexPattern;

import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LanguageCodes {
	private final static RegexPattern localePattern = new RegexPattern("^([a-zA-Z]{2,3})-([a-zA-Z]{2,3})$");
	private final static RegexPattern nonLetterPattern = new RegexPattern("[^a-z]");
	private final static Map<String, String> languageCodes;

	/**
	 * Finds ISO3 language code, or null if unknown
	 */
	public static String toIso3(String language) {
		String primaryLanguage = language;
		if (language == null)
			return null;
		RegexMatcher localeLanguage = localePattern.matcher(language);
		// Only the part before the hyphen is kept, so "en-GB" is looked up as "en" and gives
		// "eng".
		if (localeLanguage.matches())
			primaryLanguage = localeLanguage.group(1);
		return languageCodes.get(normalizeKey(primaryLanguage));
	}

	private static String normalizeKey(String input) {
		input = Normalizer.normalize(input, java.text.Normalizer.Form.NFD);
		input = input.toLowerCase();
		input = nonLetterPattern.replaceAll(input, "");
		return input;
	}

	static {
		Map<String, String> codes = new HashMap<String, String>();
		for (String code2 : Locale.getISOLanguages()) {
			Locale locale = new Locale(code2, "");
			// Display names come from the JVM's default locale, and a later key that collides with
			// an earlier one overwrites it.
			codes.put(normalizeKey(locale.getDisplayLanguage()), locale.getISO3Language());
			codes.put(normalizeKey(locale.getISO3Language()), locale.getISO3Language());
			codes.put(normalizeKey(locale.getLanguage()), locale.getISO3Language());
		}
		languageCodes = Collections.unmodifiableMap(codes);
	}

}
