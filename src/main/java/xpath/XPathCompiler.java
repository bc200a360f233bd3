/*
 * Compiles XPath expressions with Saxon, using the shared configuration, and evaluates them on DOM
 * nodes as node lists, single nodes, strings or numbers. Each compile builds a fresh XPath object,
 * optionally given a namespace context that looks in a prefix map before the defaults. Every
 * evaluation goes through one private helper that turns checked evaluation errors into runtime
 * exceptions.
 */
package xpath;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.dom.DOMNodeList;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.xpath.XPathFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import xml.XmlFactories;

/**
 * Compiles XPath 2.0 expressions with Saxon and evaluates them on DOM nodes.
 */
public class XPathCompiler {

	private static final XPathFactoryImpl FACTORY = new XPathFactoryImpl(XmlFactories.configuration());

	/**
	 * Reports a bad expression as the checked XPathException, whereas the map-taking overload
	 * throws IllegalArgumentException.
	 */
	public XPathExpression compile(String xpath) throws XPathException {
		try {
			return FACTORY.newXPath().compile(xpath);
		} catch (XPathExpressionException e) {
			throw new XPathException(xpath, e);
		}
	}

	public XPathExpression compile(String xpath, Map<String, String> namespaces) {
		XPath compiler = FACTORY.newXPath();
		// With a null map the XPath keeps its default namespace context.
		if (namespaces != null) {
			compiler.setNamespaceContext(new MapNamespaceContext(namespaces, compiler.getNamespaceContext()));
		}
		return compileUnchecked(compiler, xpath);
	}

	public XPathExpression compileWithVariables(String xpath, Map<String, String> variables) {
		return compile(xpath, variables);
	}

	/**
	 * The nodes selected by the first expression that selects any.
	 */
	public NodeList evaluate(Document document, List<XPathExpression> xpaths) {
		// Expressions are tried in list order and the first non-empty result wins; an empty list
		// or no match yields an empty node list, not null.
		for (XPathExpression xpath : xpaths) {
			NodeList nodes = evaluateNodes(xpath, document);
			if (nodes.getLength() > 0) return nodes;
		}
		return new DOMNodeList(List.of());
	}

	public static NodeList evaluateNodes(XPathExpression xpath, Node node) {
		return (NodeList) evaluate(xpath, node, XPathConstants.NODESET);
	}

	public static NodeList selectNodes(XPathExpression xpath, Node node) {
		return evaluateNodes(xpath, node);
	}

	public static Node evaluateNode(XPathExpression xpath, Node node) {
		Object result = evaluate(xpath, node, XPathConstants.NODE);
		// Saxon may hand back its own NodeInfo for a NODE result, so it is wrapped to present the
		// DOM Node interface.
		return result instanceof NodeInfo ? NodeOverNodeInfo.wrap((NodeInfo) result) : (Node) result;
	}

	public static Node selectNode(XPathExpression xpath, Node node) {
		return evaluateNode(xpath, node);
	}

	public static String evaluateString(XPathExpression xpath, Node node) {
		return (String) evaluate(xpath, node, XPathConstants.STRING);
	}

	public static Number evaluateNumber(XPathExpression xpath, Node node) {
		return (Number) evaluate(xpath, node, XPathConstants.NUMBER);
	}

	/**
	 * The text of the first selected node, or null when nothing is selected.
	 */
	public static String toText(XPathExpression xpath, Node node) {
		Node selected = evaluateNode(xpath, node);
		return selected == null ? null : selected.getTextContent();
	}

	public static String quoteLiteral(String value) {
		// XPath 2.0 escapes a single quote inside a single-quoted literal by doubling it: it's
		// becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}

	private static Object evaluate(XPathExpression xpath, Node node, QName type) {
		try {
			return xpath.evaluate(node, type);
		} catch (XPathExpressionException e) {
			// Callers of the public evaluators therefore need not handle XPathExpressionException.
			throw new RuntimeException(e);
		}
	}

	private static XPathExpression compileUnchecked(XPath compiler, String xpath) {
		try {
			return compiler.compile(xpath);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("invalid xpath: " + xpath, e);
		}
	}

	private static final class MapNamespaceContext implements NamespaceContext {
		private final Map<String, String> namespaces;
		private final NamespaceContext defaults;

		MapNamespaceContext(Map<String, String> namespaces, NamespaceContext defaults) {
			this.namespaces = namespaces;
			this.defaults = defaults;
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// A prefix in the map overrides the same prefix in the default context.
			String uri = namespaces.get(prefix);
			return uri != null ? uri : defaults.getNamespaceURI(prefix);
		}

		@Override
		public String getPrefix(String namespaceURI) {
			Iterator<String> prefixes = getPrefixes(namespaceURI);
			return prefixes.hasNext() ? prefixes.next() : null;
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			// Map prefixes come before default ones, so getPrefix prefers a map entry.
			return Iterators.concat(Maps.filterValues(namespaces, namespaceURI::equals).keySet().iterator(),
					defaults.getPrefixes(namespaceURI));
		}
	}
}
