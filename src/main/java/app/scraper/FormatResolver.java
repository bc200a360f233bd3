/*
 * Maps a field's data type to the regexes that find its values in text, and turns matched text
 * into a typed value. regexFor gives the alternatives, patternFor joins them, and resolve prefers
 * a field's own date formats. convert parses numbers through parseNumber, which reads the locale's
 * decimal separator.
 */
package app.scraper;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.syvifen.scraper.data.DataType;

import dates.DateParser;
import scraper.CurrencyParser;

public final class FormatResolver {

	/**
	 * Either plain digits or groups of three split by comma, dot, apostrophe or a no-break space,
	 * e.g. 1'234'567.
	 */
	private static final String INT = "[-+]?(?:\\d{1,3}(?:[,.'\u00a0\u202f]\\d{3})+|\\d+)";
	/**
	 * An optional fraction may follow either separator, and a bare fraction such as .5 also
	 * counts.
	 */
	private static final String NUMBER = "(?:" + INT + "(?:[.,]\\d+)?|[-+]?[.,]\\d+)";
	private static final Pattern NUMBER_PATTERN = Pattern.compile(NUMBER);
	private static final Pattern TRUE = Pattern.compile("(?i)true|yes|on|1");
	private static final Pattern FALSE = Pattern.compile("(?i)false|no|off|0");

	private FormatResolver() {
	}

	/** The regexes that find a value of the type in text (none for free text). */
	public static String[] regexFor(DataType.Type type) {
		switch (type) {
		case INT:
			return new String[] { INT };
		case DOUBLE:
		case FLOAT:
			return new String[] { NUMBER };
		case CURRENCY:
			// Accepts the currency symbol before or after the number, with at most one whitespace
			// character between them.
			return new String[] { "(?:" + CurrencyParser.SYMBOLS + ")\\s?" + NUMBER, NUMBER + "\\s?(?:" + CurrencyParser.SYMBOLS + ")" };
		case DATE:
			return Iterables.toArray(Iterables.transform(DateParser.DEFAULT_FORMATS, f -> DateParser.toRegex(f, true)), String.class);
		case BOOLEAN:
			return new String[] { "(?i)\\b(?:" + TRUE.pattern() + "|" + FALSE.pattern() + ")\\b" };
		default:
			return new String[0];
		}
	}

	/** One regex for the type: the alternatives of {@link #regexFor}, or null. */
	public static String patternFor(DataType.Type type) {
		String[] regexes = regexFor(type);
		if (regexes.length == 0) {
			return null;
		}
		// Two regexes a and b become (?:a)|(?:b).
		return regexes.length == 1 ? regexes[0] : "(?:" + Joiner.on(")|(?:").join(regexes) + ")";
	}

	public static String defaultFormat(DataType.Type type) {
		return patternFor(type);
	}

	/** The regex for a field's values: from its date formats (separated by '|'), else the type's default. */
	public static String resolve(DataType.Type type, String format) {
		// A format such as dd.MM.yyyy|yyyy-MM-dd gives one regex per format, joined by |; empty
		// parts are skipped. A null or blank format, or any other type, falls back to the type's
		// default.
		if (type == DataType.Type.DATE && format != null && !format.trim().isEmpty()) {
			return Joiner.on('|').join(Iterables.transform(Splitter.on('|').omitEmptyStrings().split(format), f -> DateParser.toRegex(f, true)));
		}
		return defaultFormat(type);
	}

	public static String regexpFor(DataType.Type type, String format) {
		return resolve(type, format);
	}

	/** The typed value of a text, or null when it holds none. */
	public static Object convert(DataType.Type type, String text, DateParser dateParser, Locale locale) {
		// A null dateParser gives null for a date. INT drops any fraction, so 3.7 becomes 3.
		switch (type) {
		case DATE:
			return dateParser == null ? null : dateParser.parse(text);
		case INT: {
			BigDecimal number = parseNumber(text, locale);
			return number == null ? null : (Object) number.longValue();
		}
		case DOUBLE:
		case CURRENCY: {
			BigDecimal number = parseNumber(text, locale);
			return number == null ? null : (Object) number.doubleValue();
		}
		case FLOAT: {
			BigDecimal number = parseNumber(text, locale);
			return number == null ? null : (Object) number.floatValue();
		}
		case BOOLEAN:
			// The text is trimmed, and true is tested first; a text matching neither gives null.
			return TRUE.matcher(text.trim()).matches() ? Boolean.TRUE : FALSE.matcher(text.trim()).matches() ? Boolean.FALSE : null;
		case LANG:
			return LanguageCodes.toIso3(text);
		case COUNTRY:
			return CountryLookup.lookup(text);
		default:
			return text;
		}
	}

	/**
	 * Only the first number in the text is used: in "12 or 15" it is 12.
	 */
	private static BigDecimal parseNumber(String text, Locale locale) {
		Matcher matcher = NUMBER_PATTERN.matcher(text);
		if (!matcher.find()) {
			return null;
		}
		String found = matcher.group();
		// A null locale counts as US.
		char decimal = DecimalFormatSymbols.getInstance(locale == null ? Locale.US : locale).getDecimalSeparator();
		// Only the last decimal separator marks the fraction; every other separator is dropped.
		// With US, 1,234.5 becomes 1234.5. With a comma locale, 1.234,5 becomes 1234.5.
		int decimalAt = found.lastIndexOf(decimal);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < found.length(); i++) {
			char c = found.charAt(i);
			// A leading plus sign is dropped.
			if (Character.isDigit(c) || c == '-') {
				sb.append(c);
			} else if (i == decimalAt) {
				sb.append('.');
			}
		}
		return new BigDecimal(sb.toString());
	}
}
