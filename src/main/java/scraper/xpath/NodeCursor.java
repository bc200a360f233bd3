/*
 * Walks a DOM subtree in step with the tags of a serialized HTML prefix. Afterwards, currentNode
 * and nextElement point near the DOM position where that text ends. Opening tags push onto a
 * tracker and raise depth. Closing and self-closing tags at depth zero or below clear the tracker
 * and move the cursor sideways or up. Tags still open after a pass make the cursor descend one
 * level, and the pass repeats until none stay open. depth persists between calls, so successive
 * seekTo calls continue from the previous position.
 */
package scraper.xpath;

import app.regex.PatternCache;

import app.regex.RegexMatcher;
import app.regex.RegexPattern;

import com.google.common.collect.Lists;

import java.util.List;

import org.w3c.dom.Node;

public class NodeCursor
{
    /**
     * The lazy match finds each tag text from '<' to the nearest '>'.
     */
    private static final RegexPattern tagPattern = PatternCache.regexPattern("<.*?>");
    /**
     * currentNode and nextElement are package-visible so that ResultBoxer can read the position
     * after seeking.
     */
    Node currentNode;
    Node nextElement;
    private int depth;

    public NodeCursor(final Node node) {
        this.currentNode = node;
        this.nextElement = firstElementFrom(node.getFirstChild());
    }

    /**
     * The first pass collects the opening tags that stay unclosed. An empty result means the
     * prefix ends at the current level, and no descent happens.
     */
    public final void seekTo(final String html) {
        final RegexMatcher snippetTagMatcher = tagPattern.matcher(html);
        List<String> snippetTags = Lists.newArrayList();
        while (snippetTagMatcher.find()) {
            this.consumeTag(snippetTags, snippetTagMatcher.group(0));
        }
        if (snippetTags.size() == 0) {
            return;
        }
        if (this.nextElement == null) {
            final Node current = this.currentNode;
            this.currentNode = current.getParentNode();
            this.nextElement = current.getNextSibling();
        }
        else {
            this.currentNode = this.nextElement;
            this.nextElement = firstElementFrom(this.nextElement.getFirstChild());
        }
        // The first open tag is the one just descended into, so only the tags after it are
        // replayed.
        snippetTags = snippetTags.subList(1, snippetTags.size());
        this.consumeTags(snippetTags);
    }

    /**
     * Each pass resets depth and replays the remaining tags one level deeper, dropping the
     * outermost open tag each time, until a pass leaves nothing open.
     */
    private void consumeTags(List<String> tags) {
        while (true) {
            this.depth = 0;
            final List<String> depthTracker = Lists.newArrayList();
            for (final String tag : tags) {
                this.consumeTag(depthTracker, tag);
            }
            if (depthTracker.size() == 0) {
                return;
            }
            this.currentNode = this.nextElement;
            this.nextElement = firstElementFrom(this.nextElement.getFirstChild());
            tags = depthTracker.subList(1, depthTracker.size());
        }
    }

    private void consumeTag(final List<String> depthTracker, final String tag) {
        if (tag.endsWith("/>")) {
            this.handleClosingTag(depthTracker, tag);
        }
        else if (tag.startsWith("</")) {
            --this.depth;
            this.handleClosingTag(depthTracker, tag);
        }
        else {
            depthTracker.add(tag);
            ++this.depth;
        }
    }

    /**
     * At depth zero or below, the tag closes an element entered earlier. The cursor then moves on
     * to the next sibling element, or up to the parent when nothing follows. A deeper closing tag
     * is only recorded.
     */
    private void handleClosingTag(final List<String> depthTracker, final String tag) {
        if (this.depth <= 0) {
            depthTracker.clear();
            if (this.nextElement == null) {
                final Node current = this.currentNode;
                this.currentNode = current.getParentNode();
                this.nextElement = current.getNextSibling();
            }
            else {
                final Node prevNext = this.nextElement;
                this.nextElement = firstElementFrom(this.nextElement.getNextSibling());
                this.currentNode = prevNext;
            }
            this.depth = 0;
        }
        else {
            depthTracker.add(tag);
        }
    }

    /**
     * Returns the first element among node and its following siblings. If there is none, it
     * returns node itself, which may be a text node or null. For children [text, <b>, text], the
     * result is <b>; for [text], it is that text node.
     */
    private static Node firstElementFrom(final Node node) {
        for (Node current = node; current != null; current = current.getNextSibling()) {
            if (current.getNodeType() == Node.ELEMENT_NODE) {
                return current;
            }
        }
        return node;
    }
}
