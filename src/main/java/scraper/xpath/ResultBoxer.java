/*
 * Turns regex matches over serialized HTML back into DOM ranges. The XPaths pick candidate nodes
 * in the source document. Each node is serialized, and nodePattern's group 1 is matched against
 * that text. NodeCursor maps each match's character offset back into the node's children, giving a
 * CursorState range from a start child to an end position. boxNodes drops the first skip ranges,
 * collects the document element of each range until count are taken, and returns them as a
 * NodeList.
 */
package scraper.xpath;

import xpath.XPathCompiler;

import com.google.common.collect.Lists;

import dom.CursorState;
import html.HtmlSerializer;

import app.regex.MatchBudget;
import app.regex.PatternCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.xml.xpath.XPathExpression;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResultBoxer
{
    private static final Logger logger = LoggerFactory.getLogger(ResultBoxer.class);
    private static final XPathCompiler xpathCompiler = new XPathCompiler();
    private static final HtmlSerializer htmlSerializer = new HtmlSerializer();

    /**
     * skip is decremented in place across all XPath nodes, so it counts matches over the whole
     * result, not per node.
     */
    public final NodeList boxNodes(final Document source, final List<XPathExpression> xpaths, final PatternCache.CompiledPattern nodePattern,
                                   int skip, final int count, final MatchBudget budget) {
        if (ResultBoxer.logger.isTraceEnabled()) {
            htmlSerializer.trace(source);
        }
        final ArrayList<Node> nodes = new ArrayList<Node>();
        int countLeft = count;
        final NodeList xpathList;
        final int length = (xpathList = xpathCompiler.evaluate(source, xpaths)).getLength();
        for (int i = 0; i < length && countLeft > 0; ++i) {
            final Node nodeToMatch = xpathList.item(i);
            try {
                // Asking for countLeft + skip highlights covers both the matches still to skip and
                // those still needed. With skip 2 and count 3, the first node may yield up to 5.
                final List<CursorState> highlights = this.findHighlights(nodeToMatch, nodePattern, source, countLeft + skip, budget);
                for (int size = highlights.size(), j = 0; j < size; ++j) {
                    if (skip > 0) {
                        --skip;
                    }
                    else {
                        nodes.add(highlights.get(j).toDocument().getDocumentElement());
                        --countLeft;
                    }
                }
            }
            catch (ResultBoxException e) {
                ResultBoxer.logger.warn("Exception: ", e);
                // On failure, every node collected so far is dropped, but the loop still continues
                // with the remaining XPath nodes.
                nodes.clear();
            }
        }
        // item delegates to ArrayList.get, so an index outside 0..getLength()-1 throws
        // IndexOutOfBoundsException.
        return new NodeList() {
            @Override
            public final Node item(final int index) {
                return nodes.get(index);
            }

            @Override
            public final int getLength() {
                return nodes.size();
            }
        };
    }

    /**
     * Collects up to count group-1 matches and sorts them by offset. For each match, a fresh
     * NodeCursor on nodeToMatch is seeked through the text before the match to find the start
     * child. Seeking on through the matched text then finds the end. The pattern must define at
     * least one capturing group.
     */
    private List<CursorState> findHighlights(final Node nodeToMatch, final PatternCache.CompiledPattern nodePattern, final Document domParent, final int count, final MatchBudget budget) throws ResultBoxException {
        final String html = htmlSerializer.serialize(nodeToMatch, true);
        final List<Highlight> highlights = Lists.newArrayList();
        final List<CursorState> matchedNodes = Lists.newArrayList();
        final Matcher matcher = nodePattern.matcher(html, budget);
        while (matcher.find()) {
            final String value = matcher.group(1);
            final int offset = matcher.start(1);
            highlights.add(new Highlight(offset, value));
            if (highlights.size() == count) {
                break;
            }
        }
        Collections.sort(highlights);
        for (final Highlight highlight : highlights) {
            final CursorState range = HtmlSerializer.newCursor(domParent);
            final String contentBefore = html.substring(0, highlight.offset);
            if (ResultBoxer.logger.isTraceEnabled()) {
                htmlSerializer.trace(nodeToMatch);
            }
            // A new cursor per highlight makes each prefix seek start from the top of nodeToMatch.
            final NodeCursor cursor = new NodeCursor(nodeToMatch);
            cursor.seekTo(contentBefore);
            Node startNode;
            // The start is lifted to the direct child of nodeToMatch that contains the cursor's
            // next element, so the range starts at that child's level.
            if (cursor.nextElement != null) {
                startNode = cursor.nextElement;
                while (!startNode.getParentNode().equals(nodeToMatch)) {
                    startNode = startNode.getParentNode();
                }
            }
            else {
                startNode = cursor.currentNode;
            }
            // Stepping back over preceding text or comment siblings puts leading text before the
            // first element inside the range.
            while (startNode.getPreviousSibling() != null && startNode.getPreviousSibling().getNodeType() != Node.ELEMENT_NODE) {
                startNode = startNode.getPreviousSibling();
            }
            range.startNode = startNode;
            range.startDepth = 0;

            // Collapse the end onto the start when they share no ancestor or the end lies before the start
            final Vector<Node> startAncestors = new Vector<Node>();
            for (Node ancestor = range.startNode; ancestor != null; ancestor = ancestor.getParentNode()) {
                startAncestors.addElement(ancestor);
            }
            final Vector<Node> endAncestors = new Vector<Node>();
            for (Node ancestor = range.endNode; ancestor != null; ancestor = ancestor.getParentNode()) {
                endAncestors.addElement(ancestor);
            }
            // The ancestor chains are compared from their roots downward. commonAncestor stays
            // null when the roots differ or endNode is null, because the end chain is then empty.
            int startIndex = startAncestors.size() - 1;
            int endIndex = endAncestors.size() - 1;
            Node commonAncestor = null;
            for (; startIndex >= 0 && endIndex >= 0 && startAncestors.elementAt(startIndex) == endAncestors.elementAt(endIndex); startIndex--, endIndex--) {
                commonAncestor = startAncestors.elementAt(startIndex);
            }
            if (commonAncestor == null || range.startNode == range.endNode && range.endDepth < range.startDepth) {
                range.endNode = range.startNode;
                range.endDepth = range.startDepth;
            }

            // This seek continues from where the prefix seek stopped, so only the matched text's
            // tags move the cursor further.
            cursor.seekTo(highlight.highlight);
            Node endNode;
            if (cursor.nextElement == null) {
                // Climbs until some ancestor has a following sibling, but stops at nodeToMatch. A
                // null result means the match runs to the end of nodeToMatch.
                Node current = cursor.currentNode;
                while (current != null && current.getNextSibling() == null) {
                    if ((current = current.getParentNode()).equals(nodeToMatch)) {
                        current = null;
                        break;
                    }
                }
                endNode = current == null ? null : current.getNextSibling();
            }
            else {
                endNode = cursor.nextElement;
                while (!endNode.getParentNode().equals(nodeToMatch)) {
                    endNode = endNode.getParentNode();
                }
            }
            // The end must be an element other than the start, so text siblings and the start
            // itself are passed over.
            while (endNode != null && (endNode.equals(startNode) || endNode.getNodeType() != Node.ELEMENT_NODE)) {
                endNode = endNode.getNextSibling();
            }

            if (endNode == null) {
                // The end is put in the parent just past nodeToMatch, since countPrecedingSiblings
                // includes the node itself.
                range.moveTo(nodeToMatch.getParentNode(), countPrecedingSiblings(nodeToMatch));
            }
            else {
                range.moveTo(endNode, 0);
            }

            matchedNodes.add(range);
        }
        return matchedNodes;
    }

    /**
     * Counts the node plus all earlier siblings. For a third child, it returns 3, which is the
     * parent index just after that node.
     */
    private static int countPrecedingSiblings(final Node node) {
        int counter = 0;
        for (Node sibling = node; sibling != null; sibling = sibling.getPreviousSibling()) {
            ++counter;
        }
        return counter;
    }

    /**
     * Lombok generates the two-argument constructor used for new highlights, together with
     * accessors, equals, hashCode and toString.
     */
    @Data
    static final class Highlight implements Comparable<Highlight>
    {

        public int compareTo(final Highlight other) {
            // Orders highlights by ascending offset. Offsets are non-negative string positions, so
            // the subtraction cannot overflow.
            return this.offset - other.offset;
        }
        final int offset;
        final String highlight;

    }
}
