/*
 * Maps free-form country names or three-digit codes to values from a country table that is read
 * once, from a classpath JSON resource, when the class loads. lookup turns the input into a key
 * with normalize and tries that key in the table. On a miss it retries with a key built only from
 * the text before the first comma. Keys ignore case, punctuation and word order, so differently
 * written names can meet on one key.
 */
package app.scraper;

import com.google.common.base.Joiner;

import app.json.JsonCodec;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryLookup {
	private static final Logger log = LoggerFactory.getLogger(CountryLookup.class);
	private static final Pattern threeDigitPattern = Pattern.compile("\\d{3}");
	private static final Pattern stPattern = Pattern.compile("(?i)\\bSt\\.");
	private static final Pattern capitalSpacePattern = Pattern.compile("(?<=[A-Z])\\s+(?=[A-Z])");
	private static final Pattern dotSpacePattern = Pattern.compile("(?<=[a-z])\\.\\s*(?=[a-z])");
	private static final Pattern nonLowerPattern = Pattern.compile("[^a-z]");
	private static final Pattern spacesPattern = Pattern.compile("\\s+");

	/**
	 * Unmodifiable once the static block has run; if loading fails the class cannot initialize, so
	 * lookup never sees a null table.
	 */
	private static Map<String, String> countries;

	public static String lookup(String input) {
		if (input == null)
			return null;
		Map<String, String> lookup = countries;
		String key = normalize(input, false);
		String country = lookup.get(key);
		if (country == null) {
			// Fallback lookup: "Korea, Republic of" gives the full key "koreaofrepublic" and, if
			// that misses, the partial key "korea".
			String partialKey = normalize(input, true);
			if (!key.equals(partialKey))
				country = lookup.get(partialKey);
		}
		return country;
	}

	private static String normalize(String input, boolean partial) {
		// An input of exactly three digits is used as the key unchanged, skipping every other
		// step.
		if (threeDigitPattern.matcher(input).matches())
			return input;
		String key = stPattern.matcher(input).replaceAll("saint");
		key = Normalizer.normalize(key, Normalizer.Form.NFD);
		key = key.toLowerCase();
		if (partial)
			key = key.split(",")[0];
		key = capitalSpacePattern.matcher(key).replaceAll("");
		// Drops a dot between letters, so "u.s.a." becomes "usa." before punctuation turns into
		// spaces and is trimmed away.
		key = dotSpacePattern.matcher(key).replaceAll("");
		key = nonLowerPattern.matcher(key).replaceAll(" ");

		// Cut off at the first conjunction
		for (String word : new String[]{" and ", " & "}) {
			int idx = key.indexOf(word);
			if (idx >= 0)
				key = key.substring(0, idx);
		}

		key = key.trim();
		// Sorting the words makes the key independent of word order: "St. Lucia" becomes "saint
		// lucia" and then "luciasaint".
		List<String> words = new ArrayList<String>(Arrays.asList(spacesPattern.split(key)));
		Collections.sort(words);
		key = Joiner.on("").join(words);
		return key;
	}

	static {
		try {
			countries = (Map<String, String>) Collections.unmodifiableMap(new JsonCodec().fromStream(CountryLookup.class.getClassLoader().getResourceAsStream("com/syvifen/scraper/type/countries.json"), Map.class));
		} catch (Exception e) {
			log.error("ERROR", e);
			throw new RuntimeException(e);
		}
	}
}
