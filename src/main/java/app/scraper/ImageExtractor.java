/*
 * Finds the image URL for a DOM node by trying four sources in order. It first checks lazy-load
 * attributes on nodes reached from a sibling by XPath, then the src of an img element. Next it
 * looks up a background URL by the node's class in a caller-supplied map, and finally takes a
 * background-image URL from the inline style. parseSrcset separately turns a srcset attribute into
 * a map from descriptor to URL.
 */
package app.scraper;

import xpath.XPathCompiler;
import app.regex.RegexMatcher;
import app.regex.RegexPattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ImageExtractor {

	/**
	 * Captures the URL inside url(...) without its optional quotes, e.g. "background-image:
	 * url('a.png')" gives "a.png".
	 */
	private final static RegexPattern backgroundImagePattern = new RegexPattern("background-image:\\s*url\\([\"']?(.*?)[\"']?\\)");
	private final static RegexPattern whitespacePattern = new RegexPattern("[\\s\u00A0]+");
	private final static RegexPattern srcsetPattern = new RegexPattern("({url}.*)\\s+({pixel}\\d+\\w+)");

	/**
	 * Get url source of image
	 */
	public static String getImageUrl(final Node node, final Map<String, String> images) {
		return findImageUrl(node, null, images, null);
	}

	/**
	 * Find url source of image, looking at lazy attributes of related nodes first
	 */
	public static String findImageUrl(final Node node, final Node sibling, final Map<String, String> images, final List<XPathExpression> siblingRelXPaths) {
		if (node instanceof Element) {

			// Get URL from sibling first
			if (siblingRelXPaths != null && siblingRelXPaths.size() > 0 && sibling != null) {
				String src = null;
				// The labelled break stops at the first expression whose node carries any lazy
				// attribute, with attributes tried in the order of lazySrcAttributes.
				search:
				for (XPathExpression expression : siblingRelXPaths) {
					Node relativeNode = XPathCompiler.evaluateNode(expression, sibling);
					for (String attributeName : LazyImageAttributes.lazySrcAttributes) {
						Node attribute = relativeNode.getAttributes().getNamedItem(attributeName);
						if (attribute != null) {
							src = attribute.getNodeValue();
							break search;
						}
					}
				}
				if (src != null) {
					return src;
				}
			}

			// Get URL from node second
			Element element = (Element) node;
			if (ImageExtractor.isImage(element)) {

				// Return src
				return element.getAttribute("src");
			}

			// Lookup pre-parsed backgrounds third
			if (images != null) {

				// Get class and find associated background
				String className = element.getAttribute("class").trim();
				if (!className.isEmpty()) {
					String image = images.get(whitespacePattern.matcher(className).replaceAll(" "));
					if (image != null) {
						return image;
					}
				}
			}

			// Parse style attribute
			RegexMatcher matcher = backgroundImagePattern.matcher(element.getAttribute("style"));
			// Only the first background-image in the style is used; no match, including an absent
			// style attribute, which DOM reports as an empty string, gives null.
			if (!matcher.find()) {
				return null;
			}
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Return true if image tag
	 */
	public static boolean isImage(Node node) {
		// The tag name comparison is case-sensitive, so only a lowercase "img" counts.
		if (node instanceof Element && (((Element) node).getTagName().equals("img"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parse srcset format
	 */
	public static Map<String, Object> parseSrcset(Node node) {
		// Parse sourceset
		Map<String, Object> images = new HashMap<String, Object>();
		String srcset = ((Element) node).getAttribute("srcset");
		if (srcset == null) {
			return null;
		}
		// Items are split on a comma followed by whitespace; "a.jpg 1x, b.jpg 2x" gives {"1x":
		// "a.jpg", "2x": "b.jpg"}, and a repeated descriptor keeps its last URL.
		for (String srcsetItem : srcset.split(",\\s+")) {
			RegexMatcher matcher = srcsetPattern.matcher(srcsetItem);
			// A single item without both a URL and a descriptor makes the whole result null.
			if (!matcher.find()) {
				return null;
			}
			images.put(matcher.namedGroup("pixel"), matcher.namedGroup("url"));
		}
		return images;
	}
}
