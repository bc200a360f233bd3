/*
 * Rewrites an XPath that selects table rows into a shorter, more general one, and numbers nodes
 * among their siblings. generalizeRow first swaps each table step that leads through tbody/tr/td
 * for a TableCellStep that picks the table by the text of that column's header. It then strips the
 * leading path and keeps dropping steps while the result still selects exactly the given rows, in
 * order. siblingIndex works on the instance's indexCache, filling it for a whole sibling list at
 * once.
 */
package xpath;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static xmlutil.XPathUtils.selectNode;
import static xmlutil.XPathUtils.selectNodes;
import static xmlutil.XPathUtils.selectString;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.AtomicLongMap;

import lombok.EqualsAndHashCode;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xmlutil.NodeMap;
import xmlutil.NodeMap.NodeKey;
import xpath.XPath.ElementStep;
import xpath.XPath.PositionedStep;

public class XPathGeneralizer {

	/**
	 * Position of each seen node among like siblings, filled by siblingIndex; kept per instance,
	 * so entries persist across calls.
	 */
	private NodeMap<Integer> indexCache = new NodeMap<>();

	@EqualsAndHashCode(callSuper = false)
	static final class TableCellStep extends ElementStep {
		private ElementStep step;
		private String text;
		private int index;

		public TableCellStep(ElementStep step, int index, String text) {
			super(ElementStep.builder("fake"));
			this.step = step;
			this.text = text;
			this.index = index;
		}

		@Override
		public final String format(boolean verbose) {
			String backPredicate = (step.getPos() > 0 ? "[" + step.getPos() + "]" : "");

			return ("table" + backPredicate + "[normalize-space(thead/tr[1]/*[self::td or self::th][" + index + "])='"
					+ XPath.escapeQuotes(text) + "']") + step.normalize().format(verbose).substring("table".length());
		}

		@Override
		public final PositionedStep normalize() {
			return new TableCellStep((ElementStep) step.normalize(), index, text);
		}

		@Override
		public final Optional<List<String>> getClasses() {
			return step.getClasses();
		}

		@Override
		public final Optional<String> getId() {
			return step.getId();
		}

		@Override
		public final Optional<String> getStyle() {
			return step.getStyle();
		}

		@Override
		public final String getName() {
			return step.getName();
		}

		@Override
		public final List<step.Step> getAlternatives() {
			return step.getAlternatives();
		}

		@Override
		public final String getNormalizedText() {
			return step.getNormalizedText();
		}

		@Override
		public final int getPos() {
			return step.getPos();
		}
	}

	/**
	 * Returns xpath unchanged when rows is empty or when even the first shortened path selects
	 * other nodes than rows; throws if the steps do not begin with XPath.EMPTY and an html element
	 * step.
	 */
	public static XPath generalizeRow(XPath xpath, List<Node> rows) {

		checkNotNull(rows);
		checkNotNull(xpath);

		if (rows.size() == 0) {
			return xpath;
		}

		// Rows are later compared as NodeKey lists, so order matters as well as membership.
		List<NodeKey> rowKeys = newArrayList(transform(rows, x -> new NodeKey(x)));

		Node row = rows.get(0);

		Document doc = row.getOwnerDocument();

		XPath result = xpath;

		List<step.Step> steps = newArrayList(xpath.getSteps());

		// The bound keeps i+3 in range; detection reads the original steps, so replacements made
		// in steps never affect later matches.
		for (int i = 0; i < (xpath.getSteps().size() - 3); i++) {

			// look for table/tbody/tr/td
			if (xpath.isNamedAt(i, "table") && xpath.isNamedAt(i + 1, "tbody") && xpath.isNamedAt(i + 2, "tr")
					&& xpath.isNamedAt(i + 3, "td")) {
				ElementStep tableStep = (ElementStep) xpath.step(i);

				// Selects the cell itself with the path cut right after the td step.
				Element cell = (Element) selectNode(doc, XPath.fromSteps(xpath.getSteps().subList(0, i + 4)).toString());

				// 1-based column: counts preceding th and td element siblings, so a td after two
				// td cells and a text node gets 3.
				int index = 1;
				Node sibling = cell;
				while ((sibling = sibling.getPreviousSibling()) != null) {
					if (sibling instanceof Element) {
						String siblingName = sibling.getLocalName();
						if (siblingName.equals("th") || siblingName.equals("td"))
							index++;
					}
				}

				// Climbs td to tr to tbody to table.
				Node table = cell.getParentNode().getParentNode().getParentNode();
				// Header cell at the same column in the table's first thead row; an empty text
				// leaves the plain table step in place.
				String headerText = XPath.collapseWhitespace(selectString(table,
						"./thead[1]/tr[1]/*[self::td or self::th][" + index + "]"));
				if (!headerText.isEmpty()) {
					steps.set(i, new TableCellStep(tableStep, index, headerText));
				}
			}
		}

		if (steps.get(0).equals(XPath.EMPTY) && steps.get(1) instanceof ElementStep
				&& ((ElementStep) steps.get(1)).getName().equals("html")) {

			// Drops the document, html and following step, then prepends EMPTY and NOTHING, so the
			// first remaining element step sits at index 2 and is normalized.
			steps = steps.subList(3, steps.size());
			steps.add(0, XPath.NOTHING);
			steps.add(0, XPath.EMPTY);

			step.Step last = steps.get(2);
			if (last instanceof ElementStep) {
				steps.set(2, ((ElementStep) last).normalize());
			}
			
			// shorten the path step by step as long as it still selects exactly the same rows
			result = xpath;
			boolean foundAxisNode;
			do {
				XPath next = XPath.fromSteps(steps);
				// Evaluated from the document element; a candidate is accepted only if it returns
				// the same nodes in the same order, otherwise the last accepted path, initially
				// xpath, is returned.
				List<Node> otherRows = selectNodes(doc.getDocumentElement(), next.format(true));
				if (otherRows.size() != rows.size()
						|| !rowKeys.equals(newArrayList(transform(otherRows, x -> new NodeKey(x))))) {
					break;
				}
				result = next;
				if (!steps.get(0).equals(XPath.SELF) && !steps.get(0).equals(XPath.EMPTY)) {
					throw new RuntimeException("Cannot reduce invalid XPath, it must begin with XPath.DOT or XPath.DOCUMENT ");
				}
				// Removes step 2 and normalizes the element step that moves into its place, so
				// EMPTY, NOTHING, div, table, tbody, tr becomes EMPTY, NOTHING, normalized table,
				// tbody, tr; stops once steps 2 and 3 are not both element steps.
				if (steps.size() >= 4 && steps.get(2) instanceof ElementStep && steps.get(3) instanceof ElementStep) {
					foundAxisNode = true;
					steps.remove(2);
					ElementStep nextTrStep = (ElementStep) steps.remove(2);
					steps.add(2, nextTrStep.normalize());
				} else {
					foundAxisNode = false;
				}
			} while (foundAxisNode);

			return result;
		} else {
			throw new RuntimeException(
					"Cannot generalize a row xpath that does not start with [ XPath.DOCUMENT, XPath.elt(\"html\")]");

		}
	}

	/**
	 * Returns the 1-based position of node among sibling text nodes, or among same-named sibling
	 * elements. On a cache miss it walks the parent's children once and caches every text and
	 * element child, so children a, text, b, a give 1, 1, 1, 2.
	 */
	public final int siblingIndex(Node node) {

		Integer index = indexCache.get(node);
		if (index == null) {

			Node parent = node.getParentNode();
			int textIndex = 0;
			AtomicLongMap<String> elementNames = AtomicLongMap.create();

			// The parent always has a first child here, because node itself is one of its
			// children.
			Node n = parent.getFirstChild();
			do {
				switch (n.getNodeType()) {
				case Node.TEXT_NODE:
					textIndex++;
					indexCache.put(n, textIndex);
					break;
				case Node.ELEMENT_NODE:
					String key = n.getNodeName();
					long count = elementNames.incrementAndGet(key);
					indexCache.put(n, (int) count);
					break;
				default:
				}
			} while ((n = n.getNextSibling()) != null);

			index = indexCache.get(node);
		}
		return index;
	}

}
