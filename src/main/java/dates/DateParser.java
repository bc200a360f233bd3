/*
 * Finds and parses the first date in free text. The constructor turns each format into two things:
 * a regex from toRegex, guarded against neighbouring digits, that finds candidate substrings, and
 * a joda formatter set to the zone and locale. parse tries the formats in list order and, for each
 * one, every match in the text. It collapses the whitespace in a match and returns the first one
 * that parses. An earlier format therefore wins even if a later format matches earlier in the
 * text.
 */
package dates;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import com.google.common.collect.ImmutableList;

public class DateParser {

	public static final List<String> DEFAULT_FORMATS = ImmutableList.of(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm",
			"yyyy-MM-dd",
			"yyyy/MM/dd",
			"yyyy.MM.dd",
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"dd MMMM yyyy",
			"dd MMM yyyy",
			"MMMM dd, yyyy",
			"MMM dd, yyyy",
			"dd.MM.yyyy");

	private static final DateTimeFormatter UTC_FORMAT = ISODateTimeFormat.dateTime().withZoneUTC();

	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	private final List<Pattern> regexes = new ArrayList<>();
	private final List<DateTimeFormatter> formatters = new ArrayList<>();

	public DateParser(List<String> formats, String timeZone, Locale locale) {
		List<String> all = formats;
		if (all == null) {
			all = new ArrayList<>(DEFAULT_FORMATS);
			// The slash form is ambiguous, so the locale decides: "03/04/2024" reads as March 4
			// for a US locale and as 3 April otherwise.
			all.add(locale != null && "US".equals(locale.getCountry()) ? "MM/dd/yyyy" : "dd/MM/yyyy");
		}
		// A null zone means UTC; an unknown zone id makes forID throw, which fails the
		// constructor.
		DateTimeZone zone = timeZone == null ? DateTimeZone.UTC : DateTimeZone.forID(timeZone);
		for (String format : all) {
			regexes.add(Pattern.compile(toRegex(format, true)));
			formatters.add(DateTimeFormat.forPattern(format).withZone(zone).withLocale(locale));
		}
	}

	/** The first date in the text that one of the formats reads, or null. */
	public Date parse(String text) {
		for (int i = 0; i < regexes.size(); i++) {
			Matcher matcher = regexes.get(i).matcher(text);
			// Every occurrence of the regex is tried, because a substring can have the right shape
			// but not be a valid date, such as 2024-13-45.
			while (matcher.find()) {
				try {
					// Spaces in a format become \s+ in the regex, so a match may hold tabs or
					// newlines; they are reduced to single spaces before the formatter parses it.
					String found = WHITESPACE.matcher(matcher.group()).replaceAll(" ");
					return new Date(formatters.get(i).parseMillis(found));
				} catch (IllegalArgumentException e) {
					// not a date in this format, try the next match
				}
			}
		}
		return null;
	}

	public static String formatUtc(long millis) {
		return UTC_FORMAT.print(millis);
	}

	/** A regex matching the text that a joda-time pattern formats; guarded: not inside a longer run of digits. */
	public static String toRegex(String format, boolean guarded) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			int len = 1;
			// Measures the run of equal letters, since the width of a token carries meaning:
			// "yyyy" gives c='y' and len=4.
			while (i + len < format.length() && format.charAt(i + len) == c) {
				len++;
			}
			// '' is a literal quote; 'text' is copied literally through Pattern.quote; an unclosed
			// quote takes the rest of the format as literal.
			if (c == '\'') {
				int end = format.indexOf('\'', i + 1);
				if (end == i + 1) {
					sb.append('\'');
					i += 2;
				} else {
					end = end < 0 ? format.length() : end;
					sb.append(Pattern.quote(format.substring(i + 1, end)));
					i = end + 1;
				}
				continue;
			}
			String token = tokenRegex(c, len);
			if (token != null) {
				sb.append(token);
			} else {
				for (int k = 0; k < len; k++) {
					// Characters that are not pattern letters: whitespace becomes \s+, letters and
					// digits stay as they are, and other characters are backslash-escaped, so "-"
					// becomes "\-".
					sb.append(Character.isWhitespace(c) ? "\\s+" : Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
				}
			}
			i += len;
		}
		// The guard keeps "2024-01-15" from matching inside "12024-01-150", because the match may
		// not follow or precede a digit.
		return guarded ? "(?<!\\d)" + sb + "(?!\\d)" : sb.toString();
	}

	private static String tokenRegex(char c, int len) {
		switch (c) {
		case 'y':
		case 'Y':
		case 'x':
			// yy gives exactly two digits; any other width, including a single y, gives four.
			return len == 2 ? "\\d{2}" : "\\d{4}";
		case 'M':
			// MMMM gives a month name of three or more letters, MMM gives a 3 or 4 letter short
			// name with an optional dot, and M or MM gives 1 or 2 digits.
			return len >= 4 ? "\\p{L}{3,}" : len == 3 ? "\\p{L}{3,4}\\.?" : "\\d{1,2}";
		case 'E':
			return len >= 4 ? "\\p{L}{3,}" : "\\p{L}{2,3}\\.?";
		case 'd':
		case 'H':
		case 'h':
		case 'K':
		case 'k':
		case 'm':
		case 's':
		case 'w':
			return "\\d{1,2}";
		case 'D':
			return "\\d{1,3}";
		case 'S':
			// At least three digits are allowed, so SSS gives \d{1,3} and SSSSSS gives \d{1,6}.
			return "\\d{1," + Math.max(len, 3) + "}";
		case 'e':
			return "\\d";
		case 'a':
			return "[AaPp]\\.?[Mm]\\.?";
		case 'Z':
			// Accepts Z or an offset such as +0200 or -05:00.
			return "(?:Z|[+-]\\d{2}:?\\d{2})";
		case 'z':
			return "\\p{L}{2,5}";
		case 'G':
			return "\\p{L}{2}";
		default:
			return null;
		}
	}
}
