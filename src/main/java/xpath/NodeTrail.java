/*
 * Tracks the chain of elements from a root down to the current one and renders it as a relative
 * XPath with a position predicate at every step. The root is pushed first and stays at the bottom
 * of the stack.
 */
package xpath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

// The path of elements from a root element down to the element being inspected.
public class NodeTrail {

	public Element root;
	public final Deque<TrailEntry> stack = new ArrayDeque<>();

	public NodeTrail() {
	}

	public NodeTrail(Element root) {
		this.root = root;
		stack.push(new TrailEntry(root, 1));
	}

	public TrailEntry pop() {
		return stack.pop();
	}

	/**
	 * Iterates from the bottom of the stack upward and skips the root, so root, a at 1, b at 2
	 * gives "./a[1]/b[2]".
	 */
	public String toXPath() {
		StringBuilder s = new StringBuilder(".");
		for (Iterator<TrailEntry> i = stack.descendingIterator(); i.hasNext();) {
			TrailEntry entry = i.next();
			if (!entry.element.equals(root)) {
				s.append('/').append(entry.element.getNodeName()).append('[').append(entry.position).append(']');
			}
		}
		return s.toString();
	}

	/**
	 * Counts the parent's child entries with the same node name, plus one; with two "item"
	 * children listed, the next "item" gets 3.
	 */
	public static int position(TrailEntry parent, Element element) {
		int pos = 1;
		for (TrailEntry sibling : parent.children) {
			if (sibling.element.getNodeName().equals(element.getNodeName())) {
				pos++;
			}
		}
		return pos;
	}

	public static class TrailEntry {
		public final Element element;
		public final int position;
		public final List<TrailEntry> children = new ArrayList<>();

		public TrailEntry(Element element, int position) {
			this.element = element;
			this.position = position;
		}

		/**
		 * The copy gets its own children list holding the same entry objects.
		 */
		public static TrailEntry copyOf(TrailEntry entry) {
			TrailEntry copy = new TrailEntry(entry.element, entry.position);
			copy.children.addAll(entry.children);
			return copy;
		}
	}
}
