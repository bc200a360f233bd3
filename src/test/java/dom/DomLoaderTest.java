package dom;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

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
		assertEquals("<html><head><title>" + title + "</title></head><body><p>Grüße\u00A0\uD83C\uDF70 &amp; more</p></body></html>",
				new HtmlSerializer().serialize(document));
		// a selection's HTML is read back as XML when the extractor is trained
		assertEquals(title, new XmlDocuments().parseXml("<p>" + title + "</p>").getDocumentElement().getTextContent());
	}
}
