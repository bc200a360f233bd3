/*
 * Names the currency of a text as an ISO 4217 code. It scans the text with DETECT under a match
 * budget, and for each match it first tries the symbol table and then accepts a three-letter code
 * only if the JDK knows it. The first match that resolves is returned; a match that does not
 * resolve moves the scan to the next match.
 */
package scraper;

import java.util.Currency;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import app.regex.MatchBudget;
import app.regex.PatternCache;

public class CurrencyParser {

	/** Currency symbols and the commonest ISO 4217 codes. */
	public static final String SYMBOLS = "(?:US|CA|AU|NZ|HK|[CARS])?\\$|[\u20ac\u00a3\u00a5\u20b9\u20a9\u20bd\u20ba\u20aa\u0e3f\u20ab\u20b1]|z\u0142"
			+ "|\\b(?:USD|EUR|GBP|JPY|CNY|CHF|CAD|AUD|NZD|HKD|SGD|SEK|NOK|DKK|PLN|CZK|HUF|RUB|INR|BRL|MXN|ZAR|TRY|KRW|ILS|THB)\\b";

	/**
	 * Adds any stand-alone three-capital word, so codes beyond the listed ones are found; words
	 * such as THE are then rejected by CODES.
	 */
	private static final String DETECT = SYMBOLS + "|\\b[A-Z]{3}\\b";

	private static final Map<String, String> SYMBOL_CODES = ImmutableMap.<String, String>builder()
			.put("$", "USD").put("US$", "USD").put("C$", "CAD").put("CA$", "CAD").put("A$", "AUD").put("AU$", "AUD")
			.put("NZ$", "NZD").put("HK$", "HKD").put("R$", "BRL").put("S$", "SGD")
			.put("\u20ac", "EUR").put("\u00a3", "GBP").put("\u00a5", "JPY").put("\u20b9", "INR").put("\u20a9", "KRW")
			.put("\u20bd", "RUB").put("\u20ba", "TRY").put("\u20aa", "ILS").put("\u0e3f", "THB").put("\u20ab", "VND")
			.put("\u20b1", "PHP").put("z\u0142", "PLN")
			.build();

	private static final Set<String> CODES = Currency.getAvailableCurrencies().stream()
			.map(Currency::getCurrencyCode).collect(Collectors.toSet());

	/** The ISO 4217 code of the first currency symbol or code in the text, or null. */
	public static String detectCurrency(String text, MatchBudget budget) {
		Matcher matcher = PatternCache.compile(DETECT).matcher(text, budget);
		while (matcher.find()) {
			String found = matcher.group();
			// Prefixed dollars are matched whole, so "C$" gives CAD rather than USD, while a bare
			// "$" gives USD.
			String code = SYMBOL_CODES.get(found);
			if (code != null) {
				return code;
			}
			// In "THE price is 5 ZAR", THE is not a known code, so the scan goes on and returns
			// ZAR.
			if (CODES.contains(found)) {
				return found;
			}
		}
		return null;
	}
}
