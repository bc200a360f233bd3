/*
 * Checks that ResultBoxer splits a container's children into per-match copies of the container,
 * and that skipped matches do not count toward the limit.
 */
package scraper.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import app.regex.PatternCache;
import dom.DomLoader;
import html.HtmlSerializer;
import xpath.XPathCompiler;

class ResultBoxerTest {

	private static List<String> box(String html, String xpath, String regex, int skip, int count) throws Exception {
		Document doc = DomLoader.parse(html, true);
		NodeList nodes = new ResultBoxer().boxNodes(doc, Arrays.asList(new XPathCompiler().compile(xpath)), PatternCache.compile(regex),
				skip, count, PatternCache.iterationLimit());
		List<String> boxed = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			boxed.add(new HtmlSerializer().serialize(nodes.item(i)));
		}
		return boxed;
	}

	@Test
	void skippedRowsDoNotUseUpTheCount() throws Exception {
		String list = "<html><body><div id=\"list\"><b>A</b><i>1</i><b>B</b><i>2</i><b>C</b><i>3</i></div></body></html>";

		// Three b/i pairs match; skip 1 drops A, and count 2 then keeps both B and C, each in its
		// own copy of the div.
		assertEquals(Arrays.asList("<div id=\"list\"><b>B</b><i>2</i></div>", "<div id=\"list\"><b>C</b><i>3</i></div>"),
				box(list, "//div[@id='list']", "(<b>[^<]*</b><i>[^<]*</i>)", 1, 2));
	}
}
