package app.columns;

import com.google.common.base.Joiner;

import groups.ResultTable;
import xmlutil.XPathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class HtmlNodes {

private static final Joiner joiner = Joiner.on(' ');
private static final Pattern nonAlnumPattern = Pattern.compile("[^\\p{Alnum}]+");

/**
 * Attributes that may hold the source of a lazily loaded image.
 */
private static List<String> lazyImageAttributes = Arrays.asList("relimg", "_src", "_src2", "data-src", "image-src", "original-src", "data-original", "data-dazy-src", "data-lazyload-src", "lazysrc", "lazy-src");

private static boolean isAnchor(final Node node) {
	if(node instanceof Element) {
		if("a".equalsIgnoreCase(node.getNodeName()))
			return true;
	}
	return false;
}

public static boolean isImage(final Node node) {
	if(node instanceof Element) {
		if("img".equalsIgnoreCase(node.getNodeName())) {
			// getAttribute gives an empty string for an absent attribute, so a missing src and a
			// blank src are treated alike.
			if(!((Element) node).getAttribute("src").trim().isEmpty())
				return true;
			else if(null != getImageSource(node, true))
				return true;
		}
	}
	return false;
}

/**
 * Looks for a lazy image source on the node or its parent.
 * Returns the value when returnValue is set, otherwise "." for the node itself or ".." for the parent.
 */
public static String getImageSource(final Node node, final boolean returnValue) {
	if(!(node instanceof Element))
		return null;

	final Element e = (Element)node;
	// Each attribute is checked on the node and then on its parent before the next attribute is
	// tried. An earlier attribute on the parent therefore wins over a later one on the node.
	for(final String imgAttr: lazyImageAttributes) {
			String src= e.getAttribute(imgAttr).trim();
			if(!src.isEmpty()) {
				if(returnValue) {
					return src;
				}
				else
					return ".";
			}
			// failed to find, check parent
			Element p = (Element)e.getParentNode();
			src = p.getAttribute(imgAttr).trim();
			if(!src.isEmpty()) {
				if(returnValue)
					return src;
				else
					return "..";
			}
	}
	return null;
}

/**
 * Stops with false at the first non-image node and with true at the first image with a non-blank
 * srcset. Empty input gives false.
 */
static boolean hasSrcset(final Node[][] nodes) {
	for(final Node[] nodeArray: nodes) {
		for(final Node node: nodeArray) {
			if(!isImage(node))
				return false;
			else {
				final String val = ((Element)node).getAttribute("srcset").trim();
				if(!val.isEmpty())
					return true;
			}
		}
	}
	return false;
}

public static boolean isEmptyLink(final Node node) {
	if(!isAnchor(node))
		return false;
	final String href = getHref(node);
	// href is already trimmed. The prefix checks are case-sensitive, so "#top" and
	// "javascript:void(0)" count as empty links.
	if(href.isEmpty() || href.startsWith("#") || href.startsWith("javascript"))
		return true;

	return false;
}

private static String getHref(final Node node) {
	if(!(node instanceof Element))
		return "";
	
	final Element e = (Element)node;
	String href = e.getAttribute("href");
	if(null == href || href.isEmpty())
		return "";
	else
		return href.trim();
}

private static boolean hasAnchorChild(final Node node) {
	if(!(node instanceof Element))
		return false;
	// Counts the first a child under each descendant. Only zero versus non-zero is used, and the
	// node itself is not counted.
	final String xpathStr = "count(.//a[1])";
	Number num = XPathUtils.selectNumber(node, xpathStr);
	int count = num.intValue();
	if(count == 0)
		return false;
	else
		return true;
}

private static boolean hasImageChild(final Node node) {
	if(!(node instanceof Element))
		return false;
	final String xpathStr = "count(.//img[1])";
	Number num = XPathUtils.selectNumber(node, xpathStr);
	int count = num.intValue();
	if(count == 0)
		return false;
	else
		return true;
	
}

public static List<Node> collectImages(final List<Node> nodes) {
	final List<Node> l = new ArrayList<>();
	for(final Node n: nodes)
		l.addAll(n instanceof Element ? isImage(n) ? Arrays.asList(n) : XPathUtils.selectNodes(n, ".//img") : Collections.<Node>emptyList());
	return l;
}

public static List<Node> collectLinks(final List<Node> nodes) {
	final List<Node> l = new ArrayList<>();
	for(final Node n: nodes)
		l.addAll(n instanceof Element ? isAnchor(n) ? Arrays.asList(n) : XPathUtils.selectNodes(n, ".//a") : Collections.<Node>emptyList());
	return l;
}

static boolean allEqual(final List<String> list) {
	// Fewer than two entries, or an empty first entry, gives false.
	if(list.size() < 2)
		return false;
	final String first = list.get(0);
	for(final String str: list)
		if(first.isEmpty() || !first.equals(str)) {
			return false;
		}
	return true;
}

static boolean hasOtherElement(final List<Node> nodes) {
	for(final Node n: nodes)
		if(n instanceof Element && !isAnchor(n) && !isImage(n))
			return true;
	return false;
}

static boolean noneEmptyLinks(final List<Node> nodes) {
	for(final Node n: nodes)
		if(isEmptyLink(n))
			return false;
	return true;
}

static boolean allAnchors(final List<Node> nodes) {
	for(final Node n: nodes)
		if(!isAnchor(n))
			return false;
	return true;
}

static boolean allImages(final List<Node> nodes) {
	for(final Node n: nodes)
		if(!isImage(n))
			return false;
	return true;
}

/**
 * True when no node is an image itself and each holds at least two images.
 */
static boolean allHaveSeveralImages(final List<Node> nodes) {
	// "(.//img)[2]" is the second img among all descendants, so two images under different parents
	// still count. ".//img[2]" would need both under one parent.
	for(final Node n: nodes)
		if(isImage(n) || XPathUtils.selectNumber(n, "count((.//img)[2])").intValue() == 0)
			return false;
	return true;
}

static boolean anyImage(final List<Node> nodes) {
	for(final Node n: nodes)
		if(hasImageChild(n))
			return true;
	return false;
}

static boolean anyAnchor(final List<Node> nodes) {
	for(final Node n: nodes)
		if(hasAnchorChild(n))
			return true;
	return false;
}

static boolean allHaveImageChild(final List<Node> nodes) {
	for(final Node n: nodes)
		if(!hasImageChild(n))
			return false;
	return true;
}

static boolean anyImageOnly(final List<Node> nodes) {
	for(final Node n: nodes)
		if(hasImageChild(n))
			return true;
	return false;
}

static boolean noAnchorsOrImages(final List<Node> nodes) {
	for(final Node n: nodes)
		if(isImage(n) || isAnchor(n) || hasImageChild(n) || hasAnchorChild(n))
			return false;
	return true;
}

static String commonHref(final List<Node> nodes) {
	// Needs at least two nodes. A non-element reads as "" here, while commonSrc skips it. Returns
	// the shared value, possibly "", or null at the first mismatch.
	if(nodes.size() < 2)
		return null;
	same:
	{
		String common = null;
		for(final Node node: nodes) {
			final String href = getHref(node);
			if(null == common)
				common = href;
			else if(common.equals(href))
				continue;
			else
				break same;
		}
		return common;
	}
	return null;
}

static String commonSrc(final List<Node> nodes) {
	if(nodes.size() < 2)
		return null;
	same:
	{
		String common = null;
		for(final Node node: nodes) {
			// If no node is an Element, common stays null and null is returned.
			if(!(node instanceof Element))
				continue;
			final Element element = (Element)node;
			final String src = element.getAttribute("src").trim();
			if(null == common)
				common = src;
			else if(common.equals(src))
				continue;
			else
				break same;
		}
		return common;
	}
	return null;
}
public static String toConstantName(final String text) {
	// For example, " Price (USD)" splits to ["", "Price", "USD"] and joins to " Price USD".
	// Trimming drops the space left by the leading empty piece, giving "PRICE_USD".
	return normalizeWords(text).toUpperCase().trim().replace(' ', '_');
}
static String normalizeWords(final String text) {
	return joiner.join(nonAlnumPattern.split(text));
}

/**
 * Collects the text content of each node.
 * @param nodes the nodes to read
 * @return one value per node, in order
 */
public static ArrayList<String> getTexts(final Node[] nodes) {
	final ArrayList<String> texts = new ArrayList<>(nodes.length);
	for(int i=0; i<nodes.length; i++) {
		final Node node = nodes[i];
		texts.add(XPathUtils.getTextContent(node));
	}
	return texts;
}

/**
 * Returns true if any text list holds more than one entry.
 * @param column the table to inspect
 * @return whether there are multiple candidates
 */
public static boolean hasMultipleCandidates(final ResultTable column) {
	for(int i=0; i<column.texts.size(); i++) {
		final List<String> l = column.texts.get(i);
		if(null == l || l.size() == 0)
			continue;
		if(l.size() > 1)
			return true;
	}
	return false;
}

public static String firstSourceFromGroups(final ResultTable column) {
	for(final Node[] nodes: column.cells) {
		// Any cell with several nodes or a non-image aborts with null, and empty cells are
		// skipped. The result is the "." or ".." marker, not the source value.
		if(nodes.length > 1)
			return null;
		if(nodes.length == 0)
			continue;
		final Node node = nodes[0];
		if(!HtmlNodes.isImage(node))
			return null;
		final String src = HtmlNodes.getImageSource(node, false);
		if(null != src)
			return src;
	}
	return null;
}

/**
 * Flattens a ResultTable into a sequential collection of texts.
 * Some cells will be null, some empty, and some non-empty, this method will take
 * each cell in the original collect in order and create a <em>new</em> collection
 * of all contained texts.
 * @param column the table to flatten
 * @return a <em>new</em> list of sequentially sorted texts
 */
static ArrayList<String> flattenGroups(final ResultTable column) {
	final ArrayList<String> candidates = new ArrayList<>();
	// A null texts list yields an empty result.
	if(null != column.texts)
		for(int i=0; i<column.texts.size(); i++) {
			final List<String> texts = column.texts.get(i);
			if(null == texts || texts.size() == 0)
				continue;
			candidates.addAll(texts);
		}
	return candidates;
}

/**
 * Calculates and returns a tuple of int's for the minimum and maximum lengths.
 * @param textListings the text lists to measure
 * @return {min, max}
 */
static int[] lengthBounds(final List<List<String>> textListings) {
	// Each string adds one for a separator, so ["ab", "c"] measures 3 + 2 = 5. With no non-empty
	// list the result is {Integer.MAX_VALUE, 0}.
	int min = Integer.MAX_VALUE;
	int max = 0;
	for(final List<String> l: textListings) {
		if(null == l || l.size() == 0)
			continue;
		int len = 0;
		for(final String str: l)
			len += str.length() + 1;
		max = Math.max(max, len);
		min = Math.min(min, len);
	}
	return new int[] {min, max};
}
}
