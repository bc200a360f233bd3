/*
 * Checks that the parser finds a date inside surrounding text with the second format and reads it
 * in Berlin time: 10:30 in May is summer time, UTC+2, hence 08:30 UTC.
 */
package dates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateParserTest {

	@Test
	void parsesWithFormatAndTimeZone() {
		DateParser parser = new DateParser(Arrays.asList("yyyy-MM-dd", "dd MMM yyyy HH:mm"), "Europe/Berlin", Locale.US);
		Date date = parser.parse("Posted 12 May 2020 10:30 by admin");
		assertEquals("2020-05-12T08:30:00.000Z", DateParser.formatUtc(date.getTime()));
	}
}
