package dom;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import xml.dom.DomToSaxWriter;
import xml.dom.XmlDocuments;

/**
 * A range of a document between two boundary points, each a node and an offset as in a DOM Range
 * (child index, or character index in text); offset 0 on a node that has a parent is the point just before that node.
 */
public class CursorState {

	/**
	 * startDepth and endDepth are the boundary offsets described above. A new cursor starts and
	 * ends at the document with offset 0.
	 */
	public Node startNode;
	public int startDepth;
	public Node endNode;
	public int endDepth;

	public CursorState(Document document) {
		startNode = document;
		endNode = document;
	}

	/**
	 * Moves only the end; the start stays where it was.
	 */
	public void moveTo(Node node, int depth) {
		endNode = node;
		endDepth = depth;
	}

	/**
	 * A new document holding a copy of the range's content inside a shallow copy of the element that contains its start;
	 * an end that lies after that element is taken as its end.
	 */
	@SneakyThrows(SAXException.class)
	public Document toDocument() {
		// Each path lists child indices from the document down, with the boundary offset last. For
		// example, offset 3 in the first child of body, where body is html's second child, gives
		// [0, 1, 0, 3].
		List<Integer> start = path(startNode, startDepth);
		List<Integer> end = path(endNode, endDepth);
		// Number of steps down from the document to the node whose children or characters the last
		// entry counts.
		int level = start.size() - 1;
		if (startNode instanceof Text && startDepth > 0) {
			// a start inside a text node: the element that holds the text contains the range
			level--;
		}
		Node container = startNode;
		while (container.getParentNode() != null) {
			container = container.getParentNode();
		}
		for (int i = 0; i < level; i++) {
			container = container.getChildNodes().item(start.get(i));
		}
		// An end that is not below the container becomes null, so the copy runs to the container's
		// end.
		if (end.size() <= level || !end.subList(0, level).equals(start.subList(0, level))) {
			end = null;
		}
		// Nearest element at or above the container; the output only gets a wrapping element when
		// one exists.
		Node wrapper = container;
		while (wrapper != null && wrapper.getNodeType() != Node.ELEMENT_NODE) {
			wrapper = wrapper.getParentNode();
		}
		ContentHandler handler = XmlDocuments.createContentHandler();
		handler.startDocument();
		if (wrapper != null) startElement(handler, wrapper);
		copy(handler, new DomToSaxWriter(handler), container, start, end, level);
		if (wrapper != null) handler.endElement(uri(wrapper), wrapper.getNodeName(), wrapper.getNodeName());
		handler.endDocument();
		return XmlDocuments.documentFromHandler(handler);
	}

	private static List<Integer> path(Node node, int offset) {
		List<Integer> path = new ArrayList<>();
		// Offset 0 on a node with a parent is stored as that node's index in its parent. This
		// holds even for a text node, so it means before the node, not its first character.
		if (offset == 0 && node.getParentNode() != null) {
			path.add(indexOf(node));
			node = node.getParentNode();
		} else {
			path.add(offset);
		}
		for (; node.getParentNode() != null; node = node.getParentNode()) {
			path.add(0, indexOf(node));
		}
		return path;
	}

	private static int indexOf(Node node) {
		int index = 0;
		for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
			index++;
		}
		return index;
	}

	/**
	 * Copies the part of node's content between the bounds; a bound is null when it lies outside the node.
	 */
	private static void copy(ContentHandler handler, DomToSaxWriter writer, Node node, List<Integer> from, List<Integer> to,
			int level) throws SAXException {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			char[] text = node.getNodeValue().toCharArray();
			// Offsets past the text are clamped, so an out-of-range offset copies up to the end of
			// the text.
			int first = from == null ? 0 : Math.min(from.get(level), text.length);
			int last = to == null ? text.length : Math.min(to.get(level), text.length);
			if (first < last) handler.characters(text, first, last - first);
			return;
		}
		NodeList children = node.getChildNodes();
		int first = from == null ? 0 : from.get(level);
		int last = to == null ? children.getLength() : to.get(level);
		// A bound with entries below this level cuts into the child it names; otherwise whole
		// children are copied from that index on.
		boolean fromInside = from != null && level < from.size() - 1;
		boolean toInside = to != null && level < to.size() - 1;
		// The child at index last is included only when the end reaches inside it.
		for (int i = first; i < children.getLength() && (i < last || i == last && toInside); i++) {
			Node child = children.item(i);
			boolean partialStart = i == first && fromInside;
			boolean partialEnd = i == last && toInside;
			// Children wholly inside the range are written out whole.
			if (!partialStart && !partialEnd) {
				writer.writeNode(child);
				continue;
			}
			boolean element = child.getNodeType() == Node.ELEMENT_NODE;
			if (element) startElement(handler, child);
			copy(handler, writer, child, partialStart ? from : null, partialEnd ? to : null, level + 1);
			if (element) handler.endElement(uri(child), child.getNodeName(), child.getNodeName());
		}
	}

	private static void startElement(ContentHandler handler, Node element) throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		NamedNodeMap domAttributes = element.getAttributes();
		for (int i = 0; i < domAttributes.getLength(); i++) {
			Node attribute = domAttributes.item(i);
			// Namespace declarations and namespaced attributes are left out of the shallow copy.
			if (!attribute.getNodeName().startsWith("xmlns") && attribute.getNamespaceURI() == null) {
				attributes.addAttribute("", attribute.getNodeName(), attribute.getNodeName(), "CDATA", attribute.getNodeValue());
			}
		}
		handler.startElement(uri(element), element.getNodeName(), element.getNodeName(), attributes);
	}

	private static String uri(Node element) {
		return element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
	}
}
