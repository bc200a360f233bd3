/*
 * Tests that XPathGeneralizer shortens a full row path to one that still selects the same nodes in
 * the parsed page. It also tests that format renders alternatives as a parenthesised XPath union.
 */
package xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import dom.DomLoader;
import xmlutil.XPathUtils;

class XPathGeneralizerTest {

	@Test
	void rowPathIsShortenedWhileItSelectsTheSameRows() {
		// The first div also holds a ul with an li, so ul/li alone would also select Home. Only
		// the content class keeps the result to A, B and C.
		Document doc = DomLoader.parse("<html><body><div><ul><li>Home</li></ul></div>"
				+ "<div><div class=\"content\"><ul><li>A</li><li>B</li><li>C</li></ul></div></div></body></html>", true);
		List<Node> rows = XPathUtils.selectNodes(doc, "/html/body/div[2]/div/ul/li");
		XPath.ElementStep.ElementStepBuilder content = XPath.elementBuilder("div").withClasses(Arrays.asList("content"));
		content.pos = 1;
		XPath row = XPath.of(XPath.EMPTY, XPath.element("html"), XPath.element("body"), XPath.elementBuilder("div").build(),
				content.build(), XPath.element("ul"), XPath.element("li"));

		XPath general = XPathGeneralizer.generalizeRow(row, rows);

		// The html, body and unclassed div steps are gone, as is the position set on the content
		// div. The shorter path must still select exactly the original rows, in order.
		assertEquals("//div[contains(concat(' ',normalize-space(@class),' '),' content ')]/ul/li", general.toString());
		assertEquals(rows, XPathUtils.selectNodes(doc, general.toString()));
	}

	@Test
	void alternativesAreFormattedInTheRequestedMode() {
		XPath twoClasses = XPath.of(XPath.elementBuilder("li").withClasses(Arrays.asList("a", "b")).build());
		XPath path = XPath.of(XPath.element("ul"), XPath.alternatives(Arrays.asList(twoClasses, XPath.of(XPath.element("p")))));

		// Each class becomes its own contains predicate on the space-padded, normalised class
		// attribute, so a class matches only as a whole word.
		assertEquals("ul/(li[contains(concat(' ',normalize-space(@class),' '),' a ')][contains(concat(' ',normalize-space(@class),' '),' b ')]|p)",
				path.format(false));
	}
}
