/*
 * Parses an HTML string with a plain DOM parser, so the input must be well-formed XML, with
 * external entities and external DTD loading turned off. It then runs TableNormalizer over each
 * table element and serializes the changed document back to a string.
 */
package app.table;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import html.HtmlSerializer;

public final class TableNormalizerUtil {

    private static final HtmlSerializer serializer = new HtmlSerializer();

    public static String normalizeTables(final String html) throws IOException, ParserConfigurationException, SAXException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // Coalescing merges CDATA sections into their neighbouring text nodes, so cell content
        // reaches the normalizer as plain text.
        factory.setCoalescing(true);
        factory.setValidating(false);
        // Do not resolve external entities or load external DTDs declared in the input
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        final DocumentBuilder parser = factory.newDocumentBuilder();
        final Document document = parser.parse(new InputSource(new StringReader(html)));

        // Normalize every table
        NodeList tableElements = document.getElementsByTagName("table");
        // The table list is fetched again after each pass, while i keeps counting, so tables are
        // taken in document order, nested tables included.
        for (int i = 0; i < tableElements.getLength(); tableElements = document.getElementsByTagName("table"), i++) {
            final Element tableElement = (Element) tableElements.item(i);

            TableNormalizer normalizer = new TableNormalizer(tableElement);

            // normalize edits the table in place, so its return value is not needed here.
            normalizer.normalize();
        }

        // Print fixed HTML
        return serializer.serialize(document);
    }

}
