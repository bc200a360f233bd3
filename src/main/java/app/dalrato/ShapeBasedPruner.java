/*
 * Prunes and orders a list of candidate result columns. `build` numbers the candidates and sets
 * aside a root whose xpath is `SELF_PATH`. It asks `ColumnPartitioner` for the best non-crossing
 * partition of the rest. `collapse` then rebuilds the selection from the full input list: it drops
 * unchosen columns and script or style columns, adds derived image and link columns, and drops img
 * columns without a source. Finally the result is sorted with `shapeOrder` and columns with
 * identical content are removed. The `shapes` field carries the working selection between stages
 * and is replaced at each step.
 */
package app.dalrato;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.columns.CellTags.Tag;
import app.columns.ColumnShape;
import app.columns.StyledNode;
import groups.ResultTable;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import singleton.Instance;
import singleton.InstanceHolder;
import xmlutil.NodeMap;
import xpath.XPath;

public class ShapeBasedPruner {

	private final Instance settings = InstanceHolder.getInstance();

	/**
	 * All candidates as passed in; `collapse` rebuilds from this list rather than from the
	 * partition's choice, so every column to drop must be marked.
	 */
	private final List<ResultTable> nodes;

	/**
	 * Document location and roots against which derived image and link columns are evaluated
	 * through `setRows`.
	 */
	private final String baseUri;
	private final List<Node> roots;

	/**
	 * Used to compute a `ColumnShape` for derived columns so they can be compared with existing
	 * ones.
	 */
	private final NodeMap<StyledNode> featureCache;

	private ResultTable rootCandidate;
	private ColumnPartitioner partition;
	private List<ResultTable> shapes;


	public static List<ResultTable> build(final String baseUri,
			final List<Node> roots, final NodeMap<StyledNode> featureCache,
			List<ResultTable> nodes) {

		final ShapeBasedPruner pruner = new ShapeBasedPruner(baseUri, roots,
				featureCache, nodes);

		pruner.shapes = pruner.nodes;
		// Writes each position into the shared `ResultTable` objects, so the caller's list is
		// changed too.
		for (int i = 0; i < pruner.shapes.size(); i++) {
			final ResultTable shape = pruner.shapes.get(i);
			shape.index = i;
		}
		// A copy, so removing the root does not alter `nodes`, which `collapse` still needs in
		// full.
		final List<ResultTable> leaves = new ArrayList<>(pruner.nodes);

		// find pure root in cheap way
		pruner.rootCandidate = findRoot(pruner.nodes);
		if (pruner.rootCandidate != null) {
			leaves.remove(pruner.rootCandidate);
		}

		// look for best non crossing partition
		pruner.partition = ColumnPartitioner.partition(leaves);
		pruner.partition.logTree();
		pruner.partition.solve(SequenceOrderer.scoreOrder);

		// The partition's best selection; `collapse` later replaces it with a new list.
		pruner.shapes = pruner.partition.best;
		pruner.partition.logBest();

		// if not pure score, add other remaining nodes
		if (pruner.partition.bestScore[1] < 0) {
			// Only in this branch does the second `bestScore` entry being negative swap in the
			// collected selection and possibly the root.
			pruner.shapes = pruner.partition.collectBest();
			final int collected = pruner.shapes.size();

			// add the root if the collected shapes do not enclose it
			if (pruner.rootCandidate != null
					&& (collected == 0 || !ColumnShape.fromColumns(pruner.shapes)
							.encloses(pruner.rootCandidate.columnShape))) {
				// The `collected == 0` test avoids building a shape from an empty list; the root
				// is then added unconditionally.
				pruner.shapes.add(pruner.rootCandidate);
			}
		}

		// repeat pass remove duplicates
		pruner.collapse();

		// make result nice
		sortByShape(pruner.shapes);
		// Runs after sorting, so for each group of identical content the column that sorts first
		// is the one kept.
		dedupe(pruner.shapes, pruner.settings);

		return pruner.shapes;
	}

	private ShapeBasedPruner(final String baseUri,
			final List<Node> roots, final NodeMap<StyledNode> featureCache,
			List<ResultTable> nodes) {
		this.nodes = nodes;
		this.baseUri = baseUri;
		this.roots = roots;
		this.featureCache = featureCache;
	}


	/**
	 * Groups columns by visible texts plus image sources and link hrefs. Sources and hrefs are
	 * only read when the kinds show images or links; otherwise an empty list stands in. Every
	 * column after the first in a group is removed from `keys` in place.
	 */
	private static void dedupe(List<ResultTable> keys, final Instance settings) {
		Multimap<List<Object>, ResultTable> byContent = LinkedHashMultimap.create();
		for (ResultTable shape : keys) {
			shape.prepare();
			Set<Tag> kinds = shape.getKinds();
			List<String> imageSrcAttribute = new ArrayList<>();
			if (kinds.contains(Tag.IMG) || kinds.contains(Tag.HAS_IMG)) {
				imageSrcAttribute = shape.getImageSources();
			}
			List<String> hrefAttribute = new ArrayList<>();
			if (kinds.contains(Tag.LINK) || kinds.contains(Tag.HAS_ANY_LINK)) {
				hrefAttribute = shape.getLinkHrefs();
			}
			byContent.put(Arrays.<Object>asList(shape.texts, imageSrcAttribute, hrefAttribute), shape);
		}
		for (List<Object> values : byContent.keySet()) {
			Collection<ResultTable> shapes = byContent.get(values);
			if(shapes.size()>1)	{
				// `LinkedHashMultimap` keeps insertion order, so dropping index 0 keeps the
				// earliest column; for example, of three equal columns the second and third are
				// removed.
				List<ResultTable> trim = new ArrayList<>(shapes).subList(1, shapes.size());
				keys.removeAll(trim);
			}
		}
	}

	/**
	 * Rebuilds `shapes` from all `nodes` and marks the unchosen ones for removal, except link
	 * parents kept by `retainParents`. It then walks the survivors, removes script and style
	 * columns, and lets the helpers insert or drop image and link columns.
	 */
	private ShapeBasedPruner collapse() {

		List<ResultTable> shapes = this.shapes;
		LinkedHashMap<ResultTable, String> remove = new LinkedHashMap<>();
		for (ResultTable col : nodes) {
			remove.put(col, "");
		}
		// Marks start as every input column the partition did not choose.
		remove.keySet().removeAll(shapes);

		retainParents(shapes, remove);
		List<ResultTable> target = new ArrayList<>(nodes);
		removeMarked(remove, target);
		// remove script elements
		for (int i = 0; i < target.size(); i++) {
			ResultTable shape = target.get(i);
			if (!shape.xpath.containsElement("script") && !shape.xpath.containsElement("style")) {
				// create image and link columns for the element
				shape.prepare();
				// Each helper returns the index the loop resumes from, so a column inserted after
				// the current one is stepped over rather than processed again.
				i = wrapInImage(target, i, shape);
				i = wrapInLink(target, i, shape);
				i = pruneImageWithoutSrc(target, remove, i, shape);
				continue;
			}
			// The decrement keeps the next column from being skipped after the removal shifts the
			// list left.
			target.remove(i--);
			remove.put(shape, "script");
		}
		// Marks added inside the loop are applied here; removing an already-removed column has no
		// effect.
		removeMarked(remove, target);
		this.shapes = target;
		return this;
	}

	private void removeMarked(LinkedHashMap<ResultTable, String> remove, List<ResultTable> target) {
		for (Map.Entry<ResultTable, String> entry : remove.entrySet()) {
			target.remove(entry.getKey());
		}
		remove.clear();
	}

	/**
	 * Applies to columns ending in `img` not tagged `HAS_DYN_IMG`. The column survives if any node
	 * in any non-null row has a non-blank `src`; otherwise it is removed and the index steps back
	 * one.
	 */
	private static int pruneImageWithoutSrc(List<ResultTable> target,
			LinkedHashMap<ResultTable, String> remove, int i, ResultTable shape) {
		shape.prepare();
		if (shape.xpath.endsWithElement("img") && !shape.getKinds().contains(Tag.HAS_DYN_IMG)) {
			boolean okSrc = false;
			for (Node[] colnodes : shape.cells) {
				if (colnodes == null)
					continue;
				for (Node colnode : colnodes) {
					NamedNodeMap atts = colnode.getAttributes();
					Node src = atts.getNamedItem("src");
					if (src != null && src.getNodeValue().trim().length() > 0) {
						okSrc = true;
						break;
					}
				}
			}
			if (!okSrc) {
				target.remove(i--);
				remove.put(shape, "img_without_src");
			}
		}
		return i;
	}

	private int wrapInLink(List<ResultTable> target, int i, ResultTable shape) {
		// if link column with text: add link column
		if (shape.getKinds().contains(Tag.HAS_ANY_LINK) && !shape.xpath.containsElement("a")) {
			boolean add = true;
			// Derived column: the same path extended with the `NOTHING` step and an `a` element.
			XPath linkXPath = shape.xpath.append(new step.Step[]{XPath.NOTHING, XPath.element("a")});
			ResultTable linkShape = new ResultTable(
					linkXPath);
			linkShape.setRows(baseUri, roots);
			if (linkShape.isEmpty()) {
				// nothing found? skip
				add = false;
			} else {
				linkShape.columnShape = ColumnShape.fromTable(linkShape, featureCache);
				for (int j = 0; j < target.size(); j++) {
					ResultTable existing = target.get(j);
					// Only an existing column ending in `a` with an equal shape blocks the new
					// link column, because that column is kept as it has extra fields.
					if (existing.xpath.endsWithElement("a")) {
						if (linkShape.columnShape
								.equals(existing.columnShape)) {
							// keep existing link column since it has extra
							// fields
							add = false;
							break;
						}
					}
				}
				if (add) {
					linkShape.prepare();
					target.add(i + 1, linkShape);
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * For image-bearing columns whose path has no `img`, derives an `img` column. If an
	 * equal-shaped column not ending in `a` exists and already ends in `img`, nothing changes. If
	 * such a column does not end in `img`, it is replaced in place by the derived one. Otherwise
	 * the derived column is inserted right after position `i`.
	 */
	private int wrapInImage(List<ResultTable> target, int i, ResultTable shape) {
		if (shape.getKinds().contains(Tag.HAS_IMG)
				|| shape.getKinds().contains(Tag.HAS_ANY_IMG)) {
			if (!shape.xpath.containsElement("img")) {
				boolean add = true;
				XPath imageXPath = shape.xpath.append(new step.Step[]{XPath.NOTHING, XPath.element("img")});
				ResultTable imageShape = new ResultTable(
						imageXPath);
				imageShape.setRows(baseUri, roots);
				if (imageShape.isEmpty()) {
					// nothing found? skip
					add = false;
				} else {
					imageShape.columnShape = ColumnShape.fromTable(imageShape, featureCache);
					int replaceIndex = -1;
					for (int j = 0; j < target.size(); j++) {
						ResultTable existing = target.get(j);
						// an equal column ending in a link does not count as a match
						if (imageShape.columnShape
								.equals(existing.columnShape)
								&& !existing.xpath.endsWithElement("a")) {
							add = false;
							if (!existing.xpath.endsWithElement("img")) {
								replaceIndex = j; // replace the existing column
							}
							break;
						}
					}
					if (add) {
						imageShape.prepare();
						target.add(i + 1, imageShape);
						i++;
					} else if (replaceIndex >= 0) {
						target.set(replaceIndex, imageShape);
					}
				}
			}
		}
		return i;
	}

	/**
	 * Selection sort: each pass picks the smallest remaining column under `shapeOrder`, and a
	 * `null` marks a slot as taken. Because replacement needs a strict `> 0`, ties keep input
	 * order.
	 */
	private static void sortByShape(List<ResultTable> shapes) {
		List<ResultTable> todo = new ArrayList<>(shapes);
		shapes.clear();
		while (shapes.size() < todo.size()) {
			ResultTable next = null;
			int idx = -1;
			for (int i = 0; i < todo.size(); i++) {
				final ResultTable probe = todo.get(i);
				if (probe == null)
					continue;
				// The `idx < 0` test short-circuits, so `compare` is never called with a `null`
				// first argument.
				if (idx < 0
						|| shapeOrder.compare(next, probe) > 0) {
					next = probe;
					idx = i;
				}
			}
			shapes.add(next);
			todo.set(idx, null);
		}
	}

	/**
	 * For each unchosen column, gathers the chosen columns its shape encloses. If their combined
	 * shape equals its own, `collectLinkText` may keep that parent and mark the children instead.
	 * Marks are collected in `more` so `remove` is not changed while being scanned.
	 */
	private void retainParents(List<ResultTable> shapes, LinkedHashMap<ResultTable, String> remove) {
		LinkedHashMap<ResultTable, String> more = new LinkedHashMap<>();
		for (ResultTable shape : new ArrayList<>(remove.keySet())) {
			List<ResultTable> children = new ArrayList<>();
			for (ResultTable node : shapes) {
				if (shape.columnShape.encloses(node.columnShape)) {
					children.add(node);
				}
			}
			if(children.size()>0)	{
				if (ColumnShape.fromColumns(children)
						.equals(shape.columnShape)) {
					// column with same shape which exists with link text
					// or without link text

					LinkedHashMap<ResultTable, String> parentlinks = collectLinkText(
							shape, children, remove);
					if (parentlinks!=null && parentlinks.size()>0) {
						more.putAll(parentlinks);
					}
				}
			}
		}
		remove.putAll(more);
	}

	/**
	 * Returns `null` unless the path ends in `a` without an optional step. Once that holds, the
	 * parent is unmarked even if no child ends up marked.
	 */
	private LinkedHashMap<ResultTable, String> collectLinkText(ResultTable shape,
			List<ResultTable> set,
			LinkedHashMap<ResultTable, String> remove) {
		boolean link = shape.xpath.endsWithElement("a")
				&& !shape.xpath.hasOptional();

		if (!link) {
			return null;
		}
		LinkedHashMap<ResultTable, String> collect = new LinkedHashMap<>();
		remove.remove(shape);
		shape.prepare();
		Set<Tag> kinds = shape.getKinds();
		// Numbers, prices, dates or images in the link column stop its plain children from being
		// dropped as mere link text.
		boolean hasNumber = kinds.contains(Tag.ALL_HAS_NUMBER)
				|| kinds.contains(Tag.HAS_PRICE)
				|| kinds.contains(Tag.HAS_DATES)
				|| kinds.contains(Tag.HAS_IMG)
				|| kinds.contains(Tag.HAS_ANY_IMG);

		if (!hasNumber) {
			for (ResultTable relation : set) {
				relation.prepare();
				// Only children tagged `PLAIN` count as link text and are marked for removal.
				boolean isLeaf = relation.cellTags.tags.contains(Tag.PLAIN);

				if (isLeaf) {
					collect.put(relation, "linkText");
				}
			}
		}
		return collect.size() == 0 ? null : collect;
	}

	/**
	 * Checks the last column first, then scans from the start; it returns the first match, or
	 * `null` when no column has `SELF_PATH`.
	 */
	private static ResultTable findRoot(List<ResultTable> shapes) {
		if (shapes.size() > 0
				&& XPath.SELF_PATH.equals(shapes.get(shapes.size() - 1).xpath)) {
			return shapes.get(shapes.size() - 1);
		}
		for (int i = 0; i < shapes.size(); i++) {
			if (XPath.SELF_PATH.equals(shapes.get(i).xpath)) {
				return shapes.get(i);
			}
		}
		return null;
	}

	private static Comparator<ResultTable> shapeOrder = new Comparator<ResultTable>() {
		@Override
		public int compare(ResultTable o1, ResultTable o2) {
			// Counts as self-rooted when the path is `SELF_PATH`, or starts with `SELF` followed
			// by `NOTHING`. Such columns sort after all others; the rest are ordered by
			// `compareColumns`.
			boolean o1IsSelfPath = XPath.SELF_PATH.equals(o1.xpath) || o1.xpath.steps.size() >= 2 && XPath.SELF.equals(o1.xpath.first()) && XPath.NOTHING.equals(o1.xpath.step(1)) ;
			boolean o2IsSelfPath = XPath.SELF_PATH.equals(o2.xpath) || o2.xpath.steps.size() >= 2 && XPath.SELF.equals(o2.xpath.first()) && XPath.NOTHING.equals(o2.xpath.step(1));
			if (!o1IsSelfPath && o2IsSelfPath) {
				return -1;
			}
			if (o1IsSelfPath && !o2IsSelfPath) {
				return 1;
			}
			return o1.columnShape.compareColumns(o2.columnShape);
		}
	};

}
