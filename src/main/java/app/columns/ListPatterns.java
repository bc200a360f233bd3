package app.columns;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.syvifen.scraper.data.DataType;

import app.regex.PatternCache;
import app.scraper.FormatResolver;
import scraper.CurrencyParser;

public final class ListPatterns {
	/** A price: an amount with a currency symbol or code. */
	public static final Pattern price = Pattern.compile(FormatResolver.patternFor(DataType.Type.CURRENCY));
	/** A number. */
	public static final Pattern number = Pattern.compile(FormatResolver.patternFor(DataType.Type.DOUBLE));

	private static final Pattern currency = Pattern.compile(CurrencyParser.SYMBOLS + "|[A-Z]{3}");

	private ListPatterns() {
	}

	public static boolean isPriceList(List<String> texts) {
		return all(texts, price, true);
	}

	public static boolean isDateList(List<String> texts) {
		return all(texts, DatePatterns.datePattern, true);
	}

	public static boolean isNumberList(List<String> texts) {
		return all(texts, number, true);
	}

	public static boolean hasPrice(List<String> texts) {
		return all(texts, price, false);
	}

	public static boolean hasDates(List<String> texts) {
		return all(texts, DatePatterns.datePattern, false);
	}

	public static boolean allHaveNumber(List<String> texts) {
		return all(texts, number, false);
	}

	/** Whether the text is nothing but a currency symbol or code. */
	public static boolean isCurrency(String text) {
		String trimmed = text.trim();
		// Matching the shape is not enough, since any three capital letters pass it:
		// detectCurrency must also find a currency.
		return currency.matcher(trimmed).matches() && CurrencyParser.detectCurrency(trimmed, PatternCache.iterationLimit()) != null;
	}

	/** Whether every non-blank text (and at least one) is, or with whole=false contains, a match. */
	private static boolean all(List<String> texts, Pattern pattern, boolean whole) {
		// A null or blank text is skipped, so an empty or all-blank list gives false.
		boolean any = false;
		for (String text : texts) {
			if (text == null || text.trim().isEmpty()) {
				continue;
			}
			Matcher matcher = pattern.matcher(text.trim());
			// With whole=true the trimmed text must match entirely. Otherwise one match anywhere
			// in it suffices.
			if (!(whole ? matcher.matches() : matcher.find())) {
				return false;
			}
			any = true;
		}
		return any;
	}
}
