/*
 * Wraps a joda-time pattern to print Date objects or epoch milliseconds, with a static form that
 * builds a formatter for one call.
 */
package dates;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatter {

	private final DateTimeFormatter formatter;

	public DateFormatter(String pattern) {
		this.formatter = DateTimeFormat.forPattern(pattern);
	}

	public String format(Date date) {
		return format(date.getTime());
	}

	public String format(long millis) {
		return formatter.print(millis);
	}

	/**
	 * Builds a new formatter on each call, so repeated use with one pattern is cheaper through an
	 * instance.
	 */
	public static String format(long millis, String pattern) {
		return new DateFormatter(pattern).format(millis);
	}
}
