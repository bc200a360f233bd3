/*
 * Flattens a DOM subtree into a list of alignment tokens in document order, and gives each node
 * token a set of style predicates that describe it. isWithinLimit walks the tree from root through
 * collectNodes, stores the result in nodes, points every NodeToken back at this builder and
 * reports whether the node-token count stays within maxNodes; getNodes runs that walk on first
 * use. An element contributes a node token, then text tokens for its opening attributes, then its
 * children's tokens, then closing attribute tokens and an end tag, so the list reads like a
 * tokenized markup stream. Each node token is also recorded in nodeMap under its DOM node.
 */
package app.align;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xpath.AttributeClassContains;
import xpath.NoClassAttribute;
import xpath.NoStyleAttribute;
import xpath.RawXPath;
import xpath.SelfNode;
import xpath.StyleAttributeContains;
import xpath.StylePredicate;
import xpath.TextEquals;
import xpath.TextNode;
import xpath.TextStartsWith;
import xpath.XPath;
import xpath.XPathGeneralizer;

import xmlutil.NodeMap;

public class NodeTreeBuilder
{
    /**
     * Ceiling on NodeToken entries only; the text tokens for attributes and end tags do not count
     * toward it.
     */
    private static int maxNodes = 800;
    private List<AlignToken> nodes;
    private Node root;
    /**
     * Index from each visited DOM node to the token built for it, filled during collectNodes.
     */
    private NodeMap<NodeToken> nodeMap = new NodeMap<>();
    public int depth;
    private final XPathGeneralizer generalizer;

    /**
     * Only stores its arguments; no tokens exist until isWithinLimit or getNodes is called.
     */
    public NodeTreeBuilder(XPathGeneralizer generalizer, int depth, Node root)
    {
        this.root = root;
        this.depth = depth;
        this.generalizer = generalizer;
    }

    /**
     * Rebuilds the token list on every call and replaces any earlier one; a second call also
     * overwrites the nodeMap entries with the new tokens.
     */
    public final boolean isWithinLimit()
    {
        List<AlignToken> collected = new ArrayList<AlignToken>();
        collectNodes(root, collected, 1);
        nodes = collected;

        for (AlignToken node : nodes)
        {
            if (node instanceof NodeToken)
            {
                NodeToken nodeToken = (NodeToken) node;
                // Back reference so each node token can reach the builder that produced it.
                nodeToken.sequence = this;
            }
        }

        int nodeCount = 0;
        for (AlignToken node : nodes)
        {
            if (node instanceof NodeToken)
            {
                nodeCount++;
            }
        }

        // True when the count exceeds the ceiling: with 800 allowed, 800 node tokens make the
        // method return true and 801 make it return false.
        final boolean isWithinLimit = nodeCount > maxNodes;
        if (isWithinLimit)
        {
            return false;
        }
        return true;
    }

    public final List<AlignToken> getNodes()
    {
        // Builds lazily and ignores the limit result, so a tree over the limit is still returned
        // in full.
        if (nodes == null) isWithinLimit();
        return nodes;
    }

    /**
     * Depth-first pre-order walk in which level is 1 for the starting node and grows by one per
     * child step.
     */
    private void collectNodes(Node node,
        List<AlignToken> list, int level)
    {
        boolean isElement = node instanceof Element;
        String tag = node.getNodeName();

        // Equals signs and colons become underscores, so a prefixed tag such as svg:rect appears
        // as svg_rect in token text and in the raw tag predicate.
        final String cleanTag = tag.replaceAll("[\\=:]", "_");

        // The starting node is always named "." with only the self predicate, whatever its type,
        // and gets no opening attribute tokens; if it is an element, its closing tokens are still
        // emitted below.
        if (level == 1)
        {
            NodeToken self = new NodeToken(node, ".", level);
            list.add(self);
            nodeMap.put(self.node, self);
            self.setStyles(new LinkedHashSet<StylePredicate>(Arrays.asList(new StylePredicate[]
            { SelfNode.getInstance() })));
        }
        else if (isElement)
        {
            // Element tokens carry a null name; their description lives only in the styles set.
            NodeToken current = new NodeToken(node, null, level);
            list.add(current);
            nodeMap.put(current.node, current);
            final LinkedHashSet<StylePredicate> styles = new LinkedHashSet<StylePredicate>();

            boolean valid = cleanTag != null && !cleanTag.isEmpty() && cleanTag.charAt(0) != '.';
            // Throws IllegalArgumentException for an empty tag or one that starts with a dot.
            Preconditions.checkArgument(valid, "tag cannot be null, empty, or start with a dot: " + cleanTag);
            styles.add(new RawXPath(cleanTag));
            // Positional predicate built from the generalizer's index of this node among its
            // siblings.
            styles.add(StylePredicate.ofType(generalizer.siblingIndex(node)));

            boolean hasNoStyle = true;
            boolean hasNoClass = true;
            String attrName;
            String attrVal;
            boolean hasAttrs = node.getAttributes() != null;
            if (hasAttrs)
            {
                for (int i = 0; i < node.getAttributes().getLength(); i++)
                {
                    Node att = node.getAttributes().item(i);
                    attrName = att.getNodeName();
                    final boolean checkClass = "class".equals(attrName);

                    // Attributes with an xmlns: prefix produce no tokens or predicates; a bare
                    // xmlns attribute is still included.
                    if (!attrName.startsWith("xmlns:"))
                    {
                        // Each attribute first yields a name-only token such as <td>[@class],
                        // followed by one or more value tokens.
                        String fmt = "<%s>[@%s]";
                        Object[] args = new Object[]
                        { cleanTag, attrName };
                        String text = String.format(fmt, args);
                        TextToken t = new TextToken(text);
                        list.add(t);
                        if (checkClass)
                        {
                            hasNoClass = false;
                            // Trimmed before splitting, so surrounding spaces add no empty class
                            // names: " a  b " gives <td>[@class="a"] and <td>[@class="b"], plus
                            // one class predicate for each.
                            attrVal = att.getNodeValue().trim();
                            String regexPattern = "\\s+";
                            String[] cls = attrVal.split(regexPattern);
                            int len = cls.length;
                            for (int k = 0; k < len; k++)
                            {
                                String clsName = cls[k];
                                fmt = "<%s>[@%s=\"%s\"]";
                                args = new Object[]
                                { cleanTag, attrName, clsName };
                                text = String.format(fmt, args);
                                t = new TextToken(text);
                                list.add(t);

                                StylePredicate child = new AttributeClassContains(clsName);
                                styles.add(child);
                            }
                        }
                        else
                        {
                            fmt = "<%s>[@%s=\"%s\"]";
                            args = new Object[]
                            { cleanTag, attrName, att.getNodeValue() };
                            text = String.format(fmt, args);
                            t = new TextToken(text);
                            list.add(t);

                            boolean checkStyle = "style".equals(attrName);
                            // A style attribute adds its whole value as a single predicate; any
                            // other attribute only yields text tokens.
                            if (checkStyle)
                            {
                                hasNoStyle = false;

                                String value = att.getNodeValue();
                                StylePredicate child = new StyleAttributeContains(value);
                                styles.add(child);
                            }
                        }
                    }
                }
            }
            // Absence markers are added only when the loop saw no class or no style attribute.
            if (hasNoClass) styles.add(NoClassAttribute.getInstance());
            if (hasNoStyle) styles.add(NoStyleAttribute.getInstance());
            current.setStyles(styles);
        }
        else
        {
            // Any non-element below the starting node, such as a text or comment node, becomes a
            // node token here.
            LinkedHashSet<StylePredicate> styles = new LinkedHashSet<>();
            styles.add(TextNode.getInstance());
            styles.add(StylePredicate.ofType(generalizer.siblingIndex(node)));

            String value = node.getNodeValue();
            StylePredicate predicate = null;
            // Compares this node's own cleaned name; on a case-insensitive match with script, no
            // text predicates are added and predicate stays null.
            boolean isScript = "script".equalsIgnoreCase(cleanTag);
            if (!isScript)
            {
                // Whitespace inside the text is collapsed before the exact-match predicate is
                // built.
                predicate = new TextEquals(XPath.collapseLineWhitespace(value));
                styles.add(predicate);

                int i = value.indexOf(":");
                if (i >= 0)
                {
                    // The prefix keeps the colon: "Price: 10" gives "Price:" (length 6, kept),
                    // while "a:b" gives "a:" (length 2, dropped).
                    String prefix = value.substring(0, i + ":".length());
                    if (prefix.length() >= 3)
                    {
                        // the token name below then uses the prefix predicate
                        predicate = new TextStartsWith(prefix);
                        styles.add(predicate);
                    }
                }
            }

            // A parent exists because this branch is reached only at level 2 or deeper, through a
            // parent's child list.
            String parentName = node.getParentNode().getNodeName();
            // The name embeds the last predicate's string form: the starts-with one if made,
            // otherwise the exact-text one, or the literal null when neither was built.
            String tokenName = String.format("<%s>text()%s", parentName, predicate);
            NodeToken current = new NodeToken(node, tokenName, level);
            list.add(current);
            nodeMap.put(node, current);
            current.setStyles(styles);
        }

        // Children come after the node's own tokens and before its closing tokens, which keeps the
        // list in document order.
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            Node child = childNodes.item(i);
            collectNodes(child, list, level + 1);
        }
        if (isElement)
        {
            // Created here but appended last, after the closing attribute tokens.
            TextToken endTag = new TextToken("</" + cleanTag + ">");
            NamedNodeMap nnm = node.getAttributes();
            if (nnm != null)
            {
                for (int i = 0; i < nnm.getLength(); i++)
                {
                    Node att = nnm.item(i);
                    String attrName = att.getNodeName();
                    final boolean notNamespace = !attrName.startsWith("xmlns:");
                    if (notNamespace)
                    {
                        // Closing tokens mirror the opening ones but start with </ and quote
                        // values with single quotes, so the same attribute yields different
                        // strings at start and end.
                        String fmt = "</%s>[@%s]";
                        Object[] args = new Object[]
                        { cleanTag, attrName };
                        String txt = String.format(fmt, args);
                        TextToken tok = new TextToken(txt);
                        list.add(tok);

                        final boolean checkClass = "class".equals(attrName);
                        if (checkClass)
                        {
                            String classValue = att.getNodeValue();
                            String regexPattern = "\\s+";
                            String[] values = classValue.split(regexPattern);
                            for (String value : values)
                            {
                                fmt = "</%s>[@%s=\'%s\']";
                                args = new Object[]
                                { cleanTag, attrName, value };
                                txt = String.format(fmt, args);
                                tok = new TextToken(txt);
                                list.add(tok);
                            }
                        }
                        else
                        {
                            fmt = "</%s>[@%s=\'%s\']";
                            args = new Object[]
                            { cleanTag, attrName, att.getNodeValue() };
                            txt = String.format(fmt, args);
                            tok = new TextToken(txt);
                            list.add(tok);
                        }
                    }
                }
            }
            list.add(endTag);
        }
    }
}
