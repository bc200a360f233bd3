/*
 * Writes DOM trees back as markup and as readable text. The serialize and toHtml entry points all
 * end in write, which acts on the node type. It escapes text and attribute values and drops xmlns
 * attributes. Empty void elements are closed with /> in XHTML mode and > in HTML mode, and script
 * and style text is copied unescaped in HTML mode. A marker node can be swapped for MARKER so its
 * place can be found in the output. getText uses the separate walk in appendText, which tracks
 * whether a space is owed between block elements.
 */
package html;

import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.common.collect.ImmutableSet;

import dom.CursorState;
import dom.DomLoader;

/**
 * Writes DOM nodes back as markup (XHTML, or HTML for {@link #toHtml}) and as text.
 */
public class HtmlSerializer {

	private static final Logger LOG = LoggerFactory.getLogger(HtmlSerializer.class);

	/**
	 * Written in place of the marker node's content, so a caller can find where that node falls in
	 * the serialized text by searching for this token.
	 */
	public static final String MARKER = "___MARKER_JDF&ERGHFNSKFIFH7FS___";

	private static final Set<String> VOID_ELEMENTS = ImmutableSet.of("area", "base", "br", "col", "embed", "hr", "img",
			"input", "link", "meta", "param", "source", "track", "wbr");
	private static final Set<String> RAW_TEXT_ELEMENTS = ImmutableSet.of("script", "style");
	private static final Set<String> BLOCK_ELEMENTS = ImmutableSet.of("address", "article", "aside", "blockquote",
			"dd", "div", "dl", "dt", "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5",
			"h6", "header", "hr", "li", "main", "nav", "ol", "p", "pre", "section", "table", "tbody", "td", "tfoot",
			"th", "thead", "tr", "ul");
	private static final Pattern WHITESPACE = Pattern.compile("\\s+");
	/**
	 * Unlike WHITESPACE, this also matches the no-break space U+00A0, which \s does not match by
	 * default.
	 */
	private static final Pattern ALL_WHITESPACE = Pattern.compile("[\\s\u00A0]+");

	public static CursorState newCursor(Document document) {
		return new CursorState(document);
	}

	public String serialize(Node node) {
		return serialize(node, false);
	}

	/**
	 * The node's markup, or only its children's when childrenOnly is set.
	 */
	public String serialize(Node node, boolean childrenOnly) {
		StringBuilder sb = new StringBuilder();
		if (childrenOnly) {
			serialize(sb, node.getChildNodes(), false, null, false);
		} else {
			write(sb, node, false, null, false);
		}
		return sb.toString();
	}

	/**
	 * The page's HTML parsed and written back as XHTML.
	 */
	public String serialize(String html) {
		// The page is parsed with scripting disabled before being written back.
		return serialize(DomLoader.parse(html, true));
	}

	/**
	 * Appends the nodes' markup, as HTML or XHTML. The content of the marker node is replaced by {@link #MARKER}
	 * (the marker itself when it is text); with compact, runs of whitespace in text become one space.
	 */
	public void serialize(StringBuilder sb, NodeList nodes, boolean html, Node marker, boolean compact) {
		for (int i = 0; i < nodes.getLength(); i++) {
			write(sb, nodes.item(i), html, marker, compact);
		}
	}

	/**
	 * The HTML of the node's children.
	 */
	public String toHtml(Node node) {
		StringBuilder sb = new StringBuilder();
		serialize(sb, node.getChildNodes(), true, null, false);
		return sb.toString();
	}

	/**
	 * The text a reader sees: scripts and styles left out, line breaks kept, blocks separated by a space.
	 */
	public String getText(Node node) {
		// Text, comment and attribute nodes return their own value unchanged, without trimming.
		if (node == null) return null;
		if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE) {
			return node.getNodeValue();
		}
		StringBuilder sb = new StringBuilder();
		appendText(sb, node, false);
		return sb.toString();
	}

	/**
	 * The link the node is part of: the node itself or its nearest ancestor that is an anchor.
	 */
	public Element findAnchor(Node node) {
		for (Node current = node; current != null; current = current.getParentNode()) {
			// Compares the name ignoring case, so both a and A count as anchors.
			if (current.getNodeType() == Node.ELEMENT_NODE && "a".equalsIgnoreCase(current.getNodeName())) {
				return (Element) current;
			}
		}
		return null;
	}

	public String compact(String markup) {
		// Unlike flatten, this does not trim and leaves no-break spaces alone.
		return WHITESPACE.matcher(markup).replaceAll(" ");
	}

	public String flatten(String text) {
		return ALL_WHITESPACE.matcher(text).replaceAll(" ").trim();
	}

	public void trace(Node node) {
		LOG.trace("{}", serialize(node));
	}

	private void write(StringBuilder sb, Node node, boolean html, Node marker, boolean compact) {
		// The marker is found by node identity, not by equal content.
		boolean marked = marker != null && node.isSameNode(marker);
		switch (node.getNodeType()) {
			case Node.DOCUMENT_NODE:
				serialize(sb, node.getChildNodes(), html, marker, compact);
				break;
			case Node.ELEMENT_NODE:
				String name = node.getNodeName();
				sb.append('<').append(name);
				NamedNodeMap attributes = node.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Node attribute = attributes.item(i);
					String attributeName = attribute.getNodeName();
					// Namespace declarations are left out; all other attributes are written with
					// escaped values.
					if (!attributeName.equals("xmlns") && !attributeName.startsWith("xmlns:")) {
						sb.append(' ').append(attributeName).append("=\"");
						escape(sb, attribute.getNodeValue(), true);
						sb.append('"');
					}
				}
				String lowerName = name.toLowerCase();
				// Only a childless, unmarked void element is self-closed, so an empty img gives
				// <img src="x"/> in XHTML; a br that somehow has children gets open and close
				// tags.
				if (!marked && !node.hasChildNodes() && VOID_ELEMENTS.contains(lowerName)) {
					sb.append(html ? ">" : "/>");
					break;
				}
				sb.append('>');
				// For a marked element the tags stay and only its content is replaced by the
				// token.
				if (marked) {
					sb.append(MARKER);
				} else if (html && RAW_TEXT_ELEMENTS.contains(lowerName)) {
					// In HTML mode script and style text is copied raw, because HTML does not
					// decode entities inside them; in XHTML mode it is escaped like other
					// children.
					sb.append(node.getTextContent());
				} else {
					serialize(sb, node.getChildNodes(), html, marker, compact);
				}
				sb.append("</").append(name).append('>');
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			// An attribute node given directly is written as its escaped value only, without the
			// name.
			case Node.ATTRIBUTE_NODE:
				if (marked) {
					sb.append(MARKER);
				} else {
					String text = node.getNodeValue();
					escape(sb, compact ? WHITESPACE.matcher(text).replaceAll(" ") : text, false);
				}
				break;
			default:
				// Comments, processing instructions and doctype nodes are dropped.
				break;
		}
	}

	private static void escape(StringBuilder sb, String text, boolean attribute) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// Quotes are escaped only inside attribute values; &, < and > are always escaped.
				case '"': sb.append(attribute ? "&quot;" : "\""); break;
				default: sb.append(c);
			}
		}
	}

	/**
	 * Returns whether a separating space is still owed. Entering or leaving a block sets it, and
	 * written text clears it. For <p>a</p><p>b</p>, the first p appends "a" and returns with the
	 * flag set again as a block, and the second p sees "a" and "b" both without whitespace and
	 * inserts a space, giving "a b". Two spans give "ab".
	 */
	private boolean appendText(StringBuilder sb, Node node, boolean separate) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			switch (child.getNodeType()) {
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					String text = child.getNodeValue();
					if (text.isEmpty()) break;
					if (separate && sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1))
							&& !Character.isWhitespace(text.charAt(0))) {
						sb.append(' ');
					}
					sb.append(text);
					separate = false;
					break;
				case Node.ELEMENT_NODE:
					String name = child.getNodeName().toLowerCase();
					// Script and style content is skipped with all its children.
					if (RAW_TEXT_ELEMENTS.contains(name)) break;
					if (name.equals("br")) {
						// A br gives a newline, and the newline counts as separation, so no extra
						// space follows.
						sb.append('\n');
						separate = false;
						break;
					}
					boolean block = BLOCK_ELEMENTS.contains(name);
					separate = appendText(sb, child, separate || block) || block;
					break;
				default:
					break;
			}
		}
		return separate;
	}
}
