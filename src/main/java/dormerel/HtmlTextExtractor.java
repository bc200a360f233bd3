/*
 * Extracts readable text from a DOM subtree. Text nodes are concatenated in document order,
 * invisible elements and script or style are dropped, and line-breaking or block-like elements add
 * surrounding spaces before whitespace is collapsed. getText returns the whole text, while
 * textLength walks the same way but stops at a given node and measures only the text before it.
 */
package dormerel;

import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HtmlTextExtractor
{
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    public static String getText(Node rootNode)
    {
        StringBuilder sb = new StringBuilder();
        // No end node is passed, and node.equals(null) is false, so the whole subtree is walked.
        appendText(rootNode, sb, true, null);
        // Whitespace runs become single spaces and the ends are trimmed, so
        // "<td>Unit<br>price</td>" yields "Unit price".
        return WHITESPACE.matcher(sb.toString()).replaceAll(" ").trim();
    }

    private static void appendText(Node node, StringBuilder sb,
            boolean isFirst, Node endNode) {
        // Reaching the end node unwinds the whole recursion at once; only textLength catches the
        // exception.
        if (node.equals(endNode)) {
            throw new StopTraversalException();
        }

        // Only text and element nodes contribute; comments, CDATA sections and other node types
        // add nothing.
        if (node.getNodeType() == Node.TEXT_NODE) {
            sb.append(node.getTextContent());
        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element;
            if (isInvisible(element = (Element) node)) {
                return;
            }
            if (element.getLocalName().equals("br")) {
                sb.append(' ');
                return;
            }
            // These elements are wrapped in spaces so adjacent blocks do not run together: two
            // divs holding "a" and "b" give "a b" rather than "ab".
            if (element.getLocalName().equals("sup")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("div")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("li")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("dt")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("dd")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("td")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("th")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            // Like br, hr stands for a single space and its children are not read.
            if (element.getLocalName().equals("hr")) {
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("p")) {
                sb.append(' ');
                appendChildrenText(sb, endNode, element);
                sb.append(' ');
                return;
            }
            if (element.getLocalName().equals("script")||element.getLocalName().equals("style")) {
                return;
            }
            // Any other element, such as span or a, adds only its children's text.
            appendChildrenText(sb, endNode, element);
        }
    }

    private static void appendChildrenText(StringBuilder stringBuilder, Node endNode, Element node) {
        NodeList nodeList;
        for (int i = 0; i < (nodeList = node.getChildNodes()).getLength(); ++i) {
           appendText(nodeList.item(i), stringBuilder, true,
                    endNode);
        }
    }

    /**
     * For an Element the node-type test is always false, so the result is true exactly when
     * ioinvisible is present and io-table-normalizer is absent.
     */
    public static boolean isInvisible(Element element)
    {
        return (element.hasAttribute("ioinvisible") &&
                (element.getNodeType() != Node.ELEMENT_NODE ||
                !element.hasAttribute("io-table-normalizer")));
    }

    /**
     * Whitespace is collapsed as in getText, but only leading whitespace is stripped, so a
     * separator just before endNode still counts as one character.
     */
    public static int textLength(Node rootNode, Node endNode)
    {
        StringBuilder sb = new StringBuilder();
        try {
            appendText(rootNode, sb, true, endNode);
        } catch (StopTraversalException e) {
            // the end node was reached; the text collected so far is measured
        }
        return WHITESPACE.matcher(sb.toString()).replaceAll(" ").replaceFirst("^\\s+", "").length();
    }

    /**
     * It is unchecked so it can pass through the recursive calls without being declared.
     */
    static final class StopTraversalException extends RuntimeException
    {
    }
}
