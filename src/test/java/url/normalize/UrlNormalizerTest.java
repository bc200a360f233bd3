package url.normalize;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UrlNormalizerTest
{
	@Test
	void sameKeyForEquivalentPages()
	{
		String key = UrlNormalizer.normalizeUrl("http://example.com/list?b=2&a=1");
		assertEquals("example.com/list?a=1&b=2", key);
		assertEquals(key, UrlNormalizer.normalizeUrl("https://www.example.com//list/index.html?a=1&&b=2#top"));
		// A path parameter such as jsessionid is removed too.
		assertEquals(key, UrlNormalizer.normalizeUrl("http://example.com/list;jsessionid=AB12?a=1&b=2"));
	}

	@Test
	void otherSchemesAreRefused()
	{
		assertThrows(IllegalArgumentException.class, () -> UrlNormalizer.normalizeUrl("ftp://example.com/"));
	}
}
