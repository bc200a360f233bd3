/*
 * Turns a region's rows into result tables and then looks for one XPath that selects exactly those
 * rows. The constructor runs a fixed pipeline: it builds templates, generalizes them, generates
 * tables and prunes them by shape. A typeCache is shared across these stages and later read by
 * findPath. Column names are then assigned, and a row path search follows unless the region path's
 * second step is an EmptyPath. findPath keeps full, non-list tables that are free of global steps
 * and alternatives. For each one it builds an absolute path from the region path plus the table's
 * steps plus parent steps, and returns the first whose matches equal the sampled rows.
 */
package groups;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import app.columns.CellTags;
import app.columns.ColumnNamer;
import app.columns.StyledNode;
import app.dalrato.ShapeBasedPruner;
import app.dalrato.TemplateBuilder;
import app.dalrato.TemplateGeneralizer;
import app.dalrato.XPathGenerator;
import xpath.XPathGeneralizer;

public class Extractor {
	private final singleton.Instance registry;
	
	static {
		final Pattern date = app.columns.DatePatterns.datePattern;
		final Pattern price = app.columns.ListPatterns.price;
		final Pattern number = app.columns.ListPatterns.number;
		final app.json.JsonCodec json = new app.json.JsonCodec();
	}

	/**
	 * Tables found in this extractor
	 */
	final List<ResultTable> tables;
	private final xmlutil.TimeoutCheck timeoutCheck;
	/**
	 * Maps DOM nodes to their styled form. It is passed to the generalizer, generator and pruner,
	 * and findPath reads tableRow and tableCol from it.
	 */
	private final xmlutil.NodeMap<StyledNode> typeCache = new xmlutil.NodeMap<StyledNode>();

	/** Region object this extractor is based on */
	private final Region region;

	private final String prefix;

	/** Source document name */
	private final String source;

	private final XPathGeneralizer generalizer;

	/** Validation flag passed to the column naming; always off */
	private final boolean validate;

	/**
	 * The order matters: the tables must be final before column naming, and findPath reads tables,
	 * so both come before the path search.
	 */
	protected Extractor(ExtractorBuilder builder) {
		this.registry = singleton.InstanceHolder.getInstance();
		validate = false;
		prefix = null;
		source = builder.source;
		region = builder.region;
		generalizer = builder.generalizer;
		timeoutCheck = builder.timeoutCheck;
		// A null template list means nothing usable was found, so the extractor ends up with an
		// empty, immutable table list.
		List templates = TemplateBuilder.build(generalizer, region.rows, timeoutCheck);
		List<ResultTable> results;
		if (templates == null) {
			results = Collections.emptyList();
		}
		else {
			List generalized = TemplateGeneralizer.generalize(region.rows, templates, typeCache);
			List<ResultTable> tables = XPathGenerator.generate(source, region.rows, typeCache, generalized);
			// Pruning runs only when generation produced at least one table; an empty list is kept
			// as is.
			if (tables.isEmpty()) {
				results = tables;
			} else {
				results = ShapeBasedPruner.build(source, region.rows, typeCache, tables);
			}
		}
		tables = results;
		ColumnNamer.buildColumnNames(tables, null, validate);
		// A region whose path has an EmptyPath as its second step skips the row path search
		// entirely.
		if (region.getPath().steps.size() > 1 && (region.getPath().step(1) instanceof xpath.XPath.EmptyPath)) {
			return;
		}
		// Regions sampled with a step above 1 use buildPath, which anchors the search on a
		// representative cell; otherwise findPath runs with no marker.
		if (region.step > 1) buildPath();
		else {
			xpath.XPath path;
			if ((path = findPath(null)) == null) path = region.getPath();
			path = XPathGeneralizer.generalizeRow(path, region.rows);

			return;
		}
		return;
	}

	private xpath.XPath buildPath() {
		// use step sampling 
		List<Node> rows = new ArrayList<Node>();
		// Every step-th row is taken, and the last partial stride is included: 10 rows with step 3
		// give indices 0, 3, 6 and 9.
		for (int i = 0; i < region.getRows().size(); i+= region.step) {
			rows.add((Node) region.getRows().get(i));
		}
		xpath.XPath path;
		// Requires at least one row, and that row must have a child node.
		Node representative = region.rows.get(0).getFirstChild();
		path = findPath(representative);
		// The region path is extended only after findPath has run, so the search still sees the
		// unextended path.
		region.path = region.getPath().append(xpath.XPath.element(representative.getLocalName()));
		
		if (path == null) path = region.getPath();
		path = XPathGeneralizer.generalizeRow(path, rows);
		
		return path;
	}

	private xpath.XPath findPath(Node marker) {
		if (region.getNode() == null) return null;
		StyledNode target = null;
		if (marker != null) target = typeCache.get(marker);

		final List<ResultTable> fullTables;
		{
			final ImmutableList.Builder<ResultTable> b = ImmutableList.builder();
			for (ResultTable table : tables) {
				// Keeps tables tagged FULL and not LIST. A table with no tags yet makes getKinds
				// return null.
				if (!table.getKinds().contains(CellTags.Tag.LIST) && table.getKinds().contains(CellTags.Tag.FULL)) {
					boolean hasGlobal = false;
					for (step.Step s : table.xpath.steps) {
						if (s instanceof xpath.XPath.EmptyPath) {
							hasGlobal = true;
							break;
						}
					}
					if (hasGlobal) continue;
					if (table.xpath.hasAlternatives()) continue;
					if (target != null) {
						StyledNode cell = typeCache.get(table.cells[0][0]);
						// With a marker, a table is kept only if its first cell is at or below the
						// marker's row and at or left of its column; this needs cells[0][0] to
						// exist.
						if (target.tableRow > cell.tableRow) continue;
						if (cell.tableCol > target.tableCol) continue;
					}
					b.add(table);
				}
			}
			fullTables = b.build();
		}

		if (fullTables.size() == 0) return null;

		List<Node> regionRows = region.getRows();
		int skip = region.step;
		if (region.step > 1) {
			final ImmutableList.Builder<Node> b = ImmutableList.builder();
			// Unlike buildPath, this loop drops the last partial stride: 10 rows with step 3 give
			// indices 0, 3 and 6, because 9 exceeds 10 - 3.
			for (int i = 0; i <= regionRows.size() - skip; i += skip) {
				b.add(regionRows.get(i));
			}
			regionRows = b.build();
		}


		for (ResultTable table : fullTables) {
			xpath.XPath path = table.xpath;
			if (target != null) {
				final List<step.Step> updatedSteps = Lists.newArrayList();
				// With a marker, the table path's first two steps are replaced by self and the
				// marker's element name, and steps from index 2 on are kept.
				updatedSteps.add(xpath.XPath.SELF);
				updatedSteps.add(xpath.XPath.element(target.getNodeName()));
				for (int j = 2; j < path.steps.size(); j++) {
					updatedSteps.add((step.Step) path.steps.get(j));
				}
				path = xpath.XPath.fromSteps(updatedSteps);
			}
			final List<step.Step> steps = new ArrayList<step.Step>();

			// prepend the full region path
			steps.addAll(region.getPath().steps);
			// The table path's first step is dropped so the remaining steps continue directly from
			// the region path.
			steps.addAll(path.steps.subList(1, path.steps.size()));

			// Parent steps climb back up: a 4-step table path adds 3 parents without a marker, or
			// 2 with one.
			int parentsNeeded = marker != null ? path.steps.size() - 2 : path.steps.size() - 1;
			for (int i = 0; i < parentsNeeded; i++) steps.add(xpath.XPath.PARENT);
			path = xpath.XPath.fromSteps(steps);

			List<Node> matchedRows = xmlutil.XPathUtils.selectNodes( region.getNode().getOwnerDocument(), path.toString());
			// List equality needs the same nodes in the same order, so a path that matches extra
			// or reordered nodes is rejected.
			if (matchedRows.equals(regionRows)) return path;
		}
		return null;
	}

	public static ExtractorBuilder builder() {
		return new ExtractorBuilder();
	}

	public static final class ExtractorBuilder {
		public String source;
		public Region region;
		public XPathGeneralizer generalizer;
		/**
		 * Defaults to the no-op check, so callers may leave it unset.
		 */
		public xmlutil.TimeoutCheck timeoutCheck = xmlutil.TimeoutCheck.NO_OP;

		private ExtractorBuilder() {}

		public final Extractor build() {
			return new Extractor(this);
		}
	}

}
