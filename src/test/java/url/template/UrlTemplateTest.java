/*
 * Tests UrlTemplate substitutions one pattern at a time: each check runs a PatternReplacer with
 * one pattern and its substitution function over a template string. The shared template holds a
 * search host, paging numbers, basic credentials and inputs. The tests cover input tags, text
 * transform tags, page numbers and offsets, credential lookup and replacement of the current URL.
 */
package url.template;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.regex.PatternReplacer;
import app.regex.RegexMatcher;
import app.regex.RegexPattern;
import com.syvifen.data.Page;
import errors.ErrorMessages;
import jregex.Substitution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UrlTemplateTest
{
	private static final UrlTemplate template = new UrlTemplate("es.example.com", 3, 40,
			Map.of("basic", Map.of("user", "ann lee")),
			Map.of("q", "red shoes", "day", 1592222400000L, "tags", List.of("a&b"), "short", "ab"));

	private static String expand(RegexPattern pattern, Substitution function, String url)
	{
		return new PatternReplacer(pattern, function).replace(url);
	}

	@Test
	void inputTags()
	{
		// The url tag URL-encodes values, formats the epoch-millisecond day with the pattern after
		// the double bar, and falls back to the text after a single bar when the key is missing.
		assertEquals("q=red+shoes&d=2020-06-15&t=a%26b&x=none",
				expand(UrlTemplate.URL_PATTERN, new FormattedInputFunction(template),
						"q=${url|q}&d=${url|day||yyyy-MM-dd}&t=${url|tags}&x=${url|missing|none}"));
		// The Base64 text is then URL-encoded, so its trailing = becomes %3D.
		assertEquals("b=YWI%3D", expand(UrlTemplate.BASE64_URL_PATTERN, new Base64InputFunction(template), "b=${base64-url|short}"));
		assertEquals("{\"q\":\"red shoes\",\"d\":[1,2]}", expand(UrlTemplate.JSON_PATTERN, new JsonInputFunction(template),
				"{\"q\":${json|q},\"d\":${json|missing|WzEsMl0=}}"));
		// An unknown variable is left in place.
		assertEquals("red shoes/${nope}", expand(UrlTemplate.VARIABLE_PATTERN, new InputValueFunction(template), "${q}/${nope}"));
		assertEquals("http://es.example.com/_search", expand(UrlTemplate.ELASTICSEARCH_PATTERN, new ElasticHostFunction(template),
				"http://{elasticsearch}/_search"));
	}

	@Test
	void textTags()
	{
		assertEquals("AB-cd", expand(UrlTemplate.CAPS_PATTERN, new UpperCaseFunction(template), "{caps}ab{/caps}-cd"));
		assertEquals("ab-CD", expand(UrlTemplate.LOWER_PATTERN, new LowerCaseFunction(template), "{lower}AB{/lower}-CD"));
		assertEquals("abc", expand(UrlTemplate.NOWS_PATTERN, new NoWhitespaceFunction(template), "{nows}a b\n\tc{/nows}"));
		assertEquals("aGk=", expand(UrlTemplate.BASE64_PATTERN, new Base64EncodeFunction(template), "{base64}hi{/base64}"));
		assertEquals("a+b%26c", expand(UrlTemplate.URL_TAG_PATTERN, new UrlEncodeFunction(template), "{url}a b&c{/url}"));
	}

	@Test
	void pagingCredentialsAndCurrentUrl() throws Exception
	{
		// For this template's current page number, {page++} gives 4 and {offset/20} gives 40.
		RegexMatcher page = UrlTemplate.PAGE_PATTERN.matcher("list?p={page++}");
		page.find();
		assertEquals("list?p=4", page.replaceMatch(Integer.toString(UrlTemplate.adjustPage(page.group(2), template.currentPageNumber))));
		RegexMatcher offset = UrlTemplate.PAGE_PATTERN.matcher("list?o={offset/20}");
		offset.find();
		assertEquals(40, UrlTemplate.pageOffset(template.currentPageNumber, offset));

		assertEquals("u=ann+lee", template.replaceCredentials("u=${auth:basic:user}"));
		// A credential type the template lacks raises a PageError instead of leaving the tag in
		// place.
		assertThrows(Page.PageError.class, () -> template.replaceCredentials("${auth:oauth:token}"));

		assertEquals("http://x.com/a?p=1", UrlTemplate.replaceCurrentUrl(new URL("http://x.com/a"), "{current_url}?p=1"));
		// Without a current URL, the error message carries the InputException prefix.
		Page.PageError error = assertThrows(Page.PageError.class, () -> UrlTemplate.replaceCurrentUrl(null, "{current_url}?p=1"));
		assertEquals("InputException: " + ErrorMessages.CURRENT_URL_REQUIRED, error.getMessage());
	}
}
