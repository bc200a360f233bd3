/*
 * Checks DOM loading and serialising: non-ASCII text and surrogate-pair emoji survive loading,
 * XPath text reading and HTML output, and a cursor range copies only the selected part of a
 * paragraph.
 */
package dom;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import html.HtmlSerializer;
import xml.dom.XmlDocuments;
import xpath.XPathCompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DomLoaderTest
{
	@Test
	void nonAsciiTextAndEmojiSurviveLoadingAndSerialising() throws Exception
	{
		String title = "Crème brûlée – 東京 \uD83D\uDE00";
		Document document = DomLoader.load("<!DOCTYPE html><title>" + title + "</title><p>Grüße&nbsp;\uD83C\uDF70 &amp; more", true);

		assertEquals(title, XPathCompiler.toText(new XPathCompiler().compile("//title[1]"), document));
		// The serialiser adds the missing html, head and body elements, turns &nbsp; into a
		// literal U+00A0 and keeps &amp; escaped.
		assertEquals("<html><head><title>" + title + "</title></head><body><p>Grüße\u00A0\uD83C\uDF70 &amp; more</p></body></html>",
				new HtmlSerializer().serialize(document));
		// a selection's HTML is read back as XML when the extractor is trained
		assertEquals(title, new XmlDocuments().parseXml("<p>" + title + "</p>").getDocumentElement().getTextContent());
	}

	@Test
	void rangeFromInsideATextToALaterSiblingKeepsItsEnd() throws Exception
	{
		Document document = DomLoader.parse("<html><body><p>Price: 4.99 <b>EUR</b> each<i>x</i></p></body></html>", true);
		Node p = document.getElementsByTagName("p").item(0);
		CursorState range = new CursorState(document);
		range.startNode = p.getFirstChild();
		range.startDepth = 7;
		// Starting seven characters into the first text, after "Price: ", and ending before the i
		// element, the copy keeps the b element and " each".
		range.moveTo(p.getLastChild(), 0);

		assertEquals("<p>4.99 <b>EUR</b> each</p>", new HtmlSerializer().serialize(range.toDocument().getDocumentElement()));
	}
}
