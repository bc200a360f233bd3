/*
 * A table column defined by a non-null XPath and evaluated against row nodes into a grid of cells,
 * one array per row. setRows and setRowsWith fill the grid and clear the derived shape, tags and
 * texts. prepare then lazily computes texts and builds CellTags from the current rows. Other
 * methods count non-empty rows or flatten the cells to collect image sources and link targets.
 */
package groups;

import com.google.common.base.Preconditions;
import com.syvifen.scraper.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.columns.CellTags;
import app.columns.ColumnShape;
import app.columns.HtmlNodes;
import app.columns.StyledNode;

public class ResultTable {
	private final singleton.Instance registry;
	
	public final xpath.XPath xpath;
	
	/**
	 * Parallel to cells, one list per row, and null until prepare runs.
	 */
	public List<List<String>> texts;

	public String title;

	public String columnName = "";

	public int index;
	public CellTags cellTags;
	public DataType.Type type;

	private String name;
	private List<Node> rows;
	public Node[][] cells;
	public ColumnShape columnShape;

	public ResultTable(xpath.XPath xpath) {
		this.registry = singleton.InstanceHolder.getInstance();
		// Throws NullPointerException on a null path, so xpath is never null afterwards.
		Preconditions.checkNotNull(xpath);
		this.xpath = xpath;
	}

	public final Set<CellTags.Tag> getKinds() {
		// Returns null until prepare has built the tags.
		if (cellTags == null) return null;
		return cellTags.tags;
	}
	
	public final void setRows(String name, List<Node> rows) {
		Node[][] source;
		if (rows == null) {
			// A null row list gives a zero-row grid, and prepare then leaves cellTags null.
			source = new Node[0][];
		} else {
			source = new Node[rows.size()][];
			if (xpath != null) {
				int i = 0;
				for (Node row : rows) {
					// The path is evaluated relative to each row. A row with no match gets a
					// zero-length array, which isEmpty and countNonEmptyRows treat as empty.
					final List<Node> matching = xmlutil.XPathUtils.selectNodes(row, xpath.toString());
					Node[] cell = new Node[matching.size()];
					source[i] = cell;
					for (int k = 0; k < matching.size(); k++) {
						cell[k] = (Node) matching.get(k);
					}
					
					i++;
				}
			}
		}
		this.cells = source;
		this.name = name;
		this.rows = rows;
		// These values depend on the cells, so they are cleared to force prepare to recompute
		// them.
		this.columnShape = null;
		this.cellTags = null;
		this.texts = null;
	}

	public final void setRowsWith(String name, List<Node> rows, StyledNode mark) {
		// The grid is sized by the row count, so rows must not be null here.
		Node[][] array = mark.toGrid(rows.size());
		this.cells = array;
		this.name = name;
		this.rows = rows;
		this.columnShape = null;
		this.cellTags = null;
		this.texts = null;
	}

	public final boolean isEmpty() {
		if (cells == null) return true;
		// True when there are no rows at all or every row array is zero-length.
		for (Node[] rows : cells) {
			if (rows.length > 0) return false;
		}
		return true;
	}

	/**
	 * Computes the cell texts and the field tags when they are not yet computed.
	 */
	public final void prepare() {
		// Texts are built only when cleared. validateCells runs after them because it reads texts.
		if (texts == null && cells != null) {
			texts = new ArrayList<List<String>>(cells.length);
			for (int i = 0; i < cells.length; i++) {
				List<String> r;
				Node[] c = cells[i];
				if (c == null || c.length == 0)
					r = Collections.emptyList();
				else
					r = HtmlNodes.getTexts(c);
				texts.add(r);
			}
			validateCells();
		}
		if (cellTags == null) {
			// CellTags is built after the texts so it can read them from this table.
			cellTags = (rows == null || cells == null) ? null : new CellTags(this, name, rows.size());
		}
		return;
	}

	/** Count non-empty rows. Looks through length of nodes array */
	public final int countNonEmptyRows() {
		int count = 0;
		// Requires cells to be set; a null or zero-length row is not counted.
		for (Node[] r : cells) {
			if (r == null || r.length == 0) continue;
			count++;
		}
		return count;
	}

	private List<Node> flattenCells() {
		List<Node> nodes = new ArrayList<Node>();
		// Assumes every row array is non-null.
		for (Node[] row : cells) {
			for (Node node : row) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/** Collects the image sources found in all cells */
	public final List<String> getImageSources() {
		List<String> srcs = new ArrayList<String>();

		List<Node> imageNodes = HtmlNodes.collectImages(flattenCells());
		for (Node node : imageNodes) {
			Element element = (Element) node;
			String src = HtmlNodes.getImageSource(node, true);
			// Falls back to the raw src attribute when the helper gives nothing, so an image
			// without one adds an empty string.
			if (src == null || src.trim().length() == 0) src = element.getAttribute("src").trim();
			srcs.add(src);
		}
		return srcs;
	}

	public final List<String> getLinkHrefs() {
		List<String> links = new ArrayList<String>();

		List<Node> linkNodes = HtmlNodes.collectLinks(flattenCells());
		for (Node node : linkNodes) {
			Element element = (Element) node;
			// Per the DOM standard getAttribute returns an empty string for a missing attribute,
			// so such links add empty strings.
			String href = element.getAttribute("href").trim();
			links.add(href);
		}
		return links;
	}

	/**
	 * Runs the checks on the first node and text of each non-empty row; the results are not used.
	 */
	private void validateCells() {
		for (int i = 0; i < cells.length; i++) {
			Node[] row = cells[i];
			// Skipping empty rows keeps the text lookup below from reading a row that has no text.
			if (row.length == 0) continue;
			
			Node c = row[0];
			if (c instanceof Element) {
				String tag = ((Element) c).getLocalName();
				if (tag.equals("a")) {
					if (!HtmlNodes.isEmptyLink((Element) c)) {}
					continue;
				}
				if (tag.equals("img")) {
					if (HtmlNodes.isImage((Element) c)) {}
					continue;
				}
			}
			String s = texts.get(i).get(0);
			if (s != null && !s.isEmpty()) {}
		}
	}
}
