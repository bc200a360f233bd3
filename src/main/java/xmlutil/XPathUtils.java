/*
 * Static helpers that compile an XPath string with one shared compiler and evaluate it against a
 * node as a node list, a single node, a string or a number, plus XML parsing, a text-presence test
 * and text extraction. Each select method logs a path that fails to compile and returns null
 * instead of throwing. hasContent builds on selectNumber, and getTextContent on the shared
 * serializer.
 */
package xmlutil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpression;

import xpath.XPathCompiler;
import xpath.XPathException;
import html.HtmlSerializer;
import dom.DomLoader;
import app.table.TableNormalizerFilter;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XPathUtils
{
    private static final Logger LOG = LoggerFactory.getLogger(XPathUtils.class);
    private static XPathCompiler compiler = new XPathCompiler();
    private static HtmlSerializer textFetcher = new HtmlSerializer();

    private XPathUtils()
    {
        // helpers only.
    }

    /**
     * Copies the NodeList into a list, but returns null rather than an empty list when compilation
     * fails, so callers must handle both outcomes.
     */
    public static List<Node> selectNodes(Node node, String path)
    {
        List<Node> nodes = new ArrayList<Node>();
        final XPathExpression xpath;
        try
        {
            xpath = compiler.compile(path);
        }
        catch (XPathException e)
        {
            LOG.error("wrong xpath format", e);
            return null;
        }
        NodeList selected = XPathCompiler.evaluateNodes(xpath, node);

        for (int i = 0; i < selected.getLength(); i++)
        {
            nodes.add(selected.item(i));
        }

        return nodes;
    }

    public static Node selectNode(Node node, String path)
    {
        final XPathExpression xpath;
        try
        {
            xpath = compiler.compile(path);
        }
        catch (XPathException e)
        {
            LOG.error("wrong xpath format", e);
            return null;
        }
        return XPathCompiler.evaluateNode(xpath, node);

    }

    public static String selectString(Node node, String path)
    {
        final XPathExpression xpath;
        try
        {
            xpath = compiler.compile(path);
        }
        catch (XPathException e)
        {
            LOG.error("wrong xpath format", e);
            return null;
        }
        return XPathCompiler.evaluateString(xpath, node);
    }

    public static Number selectNumber(Node node, String path)
    {
        final XPathExpression xpath;
        try
        {
            xpath = compiler.compile(path);
        }
        catch (XPathException e)
        {
            LOG.error("wrong xpath format", e);
            return null;
        }
        return XPathCompiler.evaluateNumber(xpath, node);
    }

    @SneakyThrows
    public static Document parseXml(String xml)
    {
        return DomLoader.parse(xml, true, new TableNormalizerFilter());
    }

    // dumb existence check
    public static boolean hasContent(Node node)
    {
        if (node instanceof Text)
        {
            final String value = node.getNodeValue();
            // String.trim removes only characters up to U+0020, so non-breaking spaces become
            // spaces first; a text node holding only U+00A0 therefore counts as empty.
            final String nonbreak = value.replace('\u00A0', ' ');
            final String trimmed = nonbreak.trim();
            if (trimmed.isEmpty()) return false;
            return true;

        }
        if (node instanceof Element)
        {
            // Any count above zero means at least one descendant text node holds non-whitespace
            // text.
            int numText = selectNumber(node, "count(.//text()[normalize-space(.)!=''][1])").intValue();
            if (numText > 0) return true;
            return false;
        }
        // Other node types, such as attributes or comments, report no content.
        return false;
    }
    @NonNull
    public static String getTextContent(Node node){
        String text = textFetcher.getText(node);
        // Null from the serializer becomes an empty string, so callers never receive null.
        if(text == null) return "";
        return text;
    }
}
