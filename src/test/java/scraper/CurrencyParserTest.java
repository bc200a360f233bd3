/*
 * Checks currency detection from a euro symbol, a prefixed C$ and a trailing code, and null when
 * the text holds none; each call gets the shared regex iteration limit.
 */
package scraper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import app.regex.PatternCache;

class CurrencyParserTest {

	@Test
	void detectsCurrencyBySymbolOrCode() {
		assertEquals("EUR", CurrencyParser.detectCurrency("Price: 12,99 \u20ac", PatternCache.iterationLimit()));
		assertEquals("CAD", CurrencyParser.detectCurrency("C$ 5.00", PatternCache.iterationLimit()));
		assertEquals("CHF", CurrencyParser.detectCurrency("ONLY 100 CHF", PatternCache.iterationLimit()));
		assertNull(CurrencyParser.detectCurrency("12 items", PatternCache.iterationLimit()));
	}
}
