/*
 * Describes where a column's nodes sit in a laid-out table as one set of integer ranges per
 * column, and compares such shapes. A shape is built either from a table, by reading each node's
 * position through the styled-node map, or by merging the shapes already stored on several tables.
 * Guava's TreeRangeSet coalesces connected ranges, so each column holds disjoint, non-adjacent
 * ranges. Every method taking another shape first checks that both have the same column count and
 * throws IllegalArgumentException otherwise. Many of them skip columns where either side is empty.
 */
package app.columns;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import groups.ResultTable;
import xmlutil.NodeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;

public final class ColumnShape {
	/**
	 * One range set per column index of the source table. The factory paths always add a set for
	 * each index, even an empty one.
	 */
	public List<RangeSet<Integer>> ranges;

	private ColumnShape(List<RangeSet<Integer>> ranges) {
		super();
		this.ranges = ranges;
	}

	public static ColumnShape fromTable(ResultTable table, NodeMap<StyledNode> styledNodes) {
		return new ColumnShape(parseRanges(table, styledNodes));
	}

	/**
	 * Produces one set per entry of table.cells, so the column count equals cells.length even when
	 * a cell is null. A node contributes only when both tableRow and tableCol are non-negative; it
	 * then adds the closed-open range from tableRow to tableCol + 1. styledNodes must return an
	 * entry for every cell node.
	 */
	private static List<RangeSet<Integer>> parseRanges(ResultTable table, NodeMap<StyledNode> styledNodes) {
		List<RangeSet<Integer>> res = new ArrayList<>();
		for (int col = 0; col < table.cells.length; col++) {
			Node[] cell = table.cells[col];
			RangeSet<Integer> column = TreeRangeSet.create();
			if (cell != null)
				for (int i = 0; i < cell.length; i++) {
					StyledNode node = styledNodes.get(cell[i]);
					if (node.tableRow >= 0 && node.tableCol >= 0)
						column.add(Range.closedOpen(node.tableRow, node.tableCol + 1));
				}
			res.add(column);
		}
		return res;
	}

	/**
	 * Shapes left null on the tables are skipped while merging. The first non-null shape fixes the
	 * column count, and no later shape may have more columns.
	 */
	public static ColumnShape fromColumns(Collection<ResultTable> columns) {
		checkArgument(columns != null && columns.size() > 0, "Cannot create shape for an empty column set");
		return new ColumnShape(mergeRanges(gatherRowItems(columns)));
	}

	private static List<ColumnShape> gatherRowItems(Collection<ResultTable> columns) {
		List<ColumnShape> res = new ArrayList<ColumnShape>(columns.size());
		for (ResultTable resultTable : columns) {
			res.add(resultTable.columnShape);
		}
		return res;
	}

	/**
	 * Performs the same merge as fromColumns but without the non-empty check, so an empty
	 * collection yields a zero-column shape.
	 */
	public ColumnShape(Collection<ColumnShape> shapes) {
		this.ranges = mergeRanges(shapes);
	}

	/**
	 * The first non-null shape is copied column by column, so the inputs are never mutated; later
	 * shapes are unioned into those copies. Connected ranges coalesce, so [0,2) and [2,4) become
	 * [0,4). If every shape is null, the result has zero columns.
	 */
	private static List<RangeSet<Integer>> mergeRanges(Collection<ColumnShape> shapes) {
		List<RangeSet<Integer>> merged = new ArrayList<RangeSet<Integer>>();
		int count = 0;
		for (ColumnShape shape : shapes) {
			if (shape != null) {
				if (count == 0) {
					for (int i = 0; i < shape.ranges.size(); i++) {
						merged.add(TreeRangeSet.create(shape.ranges.get(i)));
					}
				} else
					for (int i = 0; i < shape.ranges.size(); i++) {
						merged.get(i).addAll(shape.ranges.get(i));
					}
				count++;
			}
		}
		return merged;
	}

	/**
	 * Sums the lengths of the ranges, so gaps are not counted: {[0,2),[5,6)} gives 3.
	 */
	public final int totalSpan() {
		int res = 0;
		for (int col = 0; col < columnCount(); col++) {

			for (Range<Integer> range : ranges.get(col).asRanges())
				res += range.upperEndpoint() - range.lowerEndpoint();
		}
		return res;
	}

	/**
	 * True when, column by column, every range of other lies inside a range of this. An empty
	 * column in other is always enclosed.
	 */
	public final boolean encloses(ColumnShape other) {
		checkArgument(columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				columnCount(), other.columnCount());
		List<RangeSet<Integer>> thisRanges = this.ranges;
		List<RangeSet<Integer>> otherRanges = other.ranges;
		boolean res = true;
		for (int i = 0; i < thisRanges.size(); i++) {
			if (!thisRanges.get(i).enclosesAll(otherRanges.get(i))) {
				res = false;
				break;
			}
		}

		return res;
	}

	// True when some column of this shape overlaps a range of the other shape.
	public final boolean intersects(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		List<RangeSet<Integer>> thisRanges = this.ranges;
		List<RangeSet<Integer>> otherRanges = other.ranges;
		// res starts true and turns false at the first overlap found, so the negated result
		// reports whether any overlap exists.
		boolean res = true;
		for (int i = 0; i < thisRanges.size(); i++) {
			for (Range<Integer> r : otherRanges.get(i).asRanges()) {
				if (!thisRanges.get(i).subRangeSet(r).isEmpty()) {
					res = false;
					break;
				}
			}
			if (!res)
				break;
		}
		return !res;
	}

	/**
	 * Unlike totalSpan, this measures from a column's lowest to its highest endpoint, gaps
	 * included: {[0,2),[5,6)} gives 6. The largest value over all columns is returned.
	 */
	public final int maxSpan() {
		int res = 0;
		for (int col = 0; col < ranges.size(); col++) {
			RangeSet<Integer> cRange = ranges.get(col);
			if (!cRange.isEmpty()) {
				Range<Integer> span = cRange.span();
				int colSpan = span.upperEndpoint() - span.lowerEndpoint();
				if (colSpan > res)
					res = colSpan;
			}
		}
		return res;
	}

	/**
	 * Also true for a zero-column shape.
	 */
	public final boolean isEmpty() {
		for (RangeSet<Integer> rangeSet : ranges) {
			if (!rangeSet.isEmpty())
				return false;
		}
		return true;
	}

	public final int columnCount() {
		return ranges.size();
	}

	@Override
	public final int hashCode() {
		// Hashes the same per-column sets that equals compares, which keeps the two consistent.
		return ranges.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		// Shapes with different column counts throw an exception rather than comparing unequal.
		if (!(obj instanceof ColumnShape))
			return false;
		ColumnShape other = (ColumnShape) obj;
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		for (int i = 0; i < this.columnCount(); i++) {
			if (!this.ranges.get(i).equals(other.ranges.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Each column where both sides are non-empty casts a vote. This shape wins the column if its
	 * span starts earlier, or starts at the same point and ends later. Returns -1 when this wins
	 * more columns, 1 when other does, and 0 on a tie.
	 */
	public final int compareColumns(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		int emptySide = 0;
		int left = 0, right = 0;
		for (int i = 0; i < this.columnCount(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() || otherRange.isEmpty()) {
				if (emptySide == 0 && !thisRange.isEmpty())
					emptySide = -1;
				if (emptySide == 0 && !otherRange.isEmpty())
					emptySide = 1;
				continue;
			}
			Range<Integer> thisSpan = thisRange.span();
			Range<Integer> otherSpan = otherRange.span();
			int thisStart = thisSpan.lowerEndpoint();
			int otherStart = otherSpan.lowerEndpoint();
			if (thisStart < otherStart)
				left++;
			else if (thisStart > otherStart)
				right++;
			else {
				int thisEnd = thisSpan.upperEndpoint();
				int otherEnd = otherSpan.upperEndpoint();

				if (thisEnd > otherEnd)
					left++;
				else if (thisEnd < otherEnd)
					right++;
			}
		}
		return left > right ? -1 : left < right ? 1 : 0;
	}

	/**
	 * An equal start counts as less, so order is never zero, and every column where both sides are
	 * non-empty must agree. For starts 1 vs 3 and 2 vs 2, both columns give -1, so the result is
	 * true. If no column qualifies, direction stays 0 and the result is false.
	 */
	public final boolean lessThan(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		int direction = 0;
		for (int i = 0; i < this.columnCount(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() || otherRange.isEmpty())
				continue;
			Range<Integer> thisSpan = thisRange.span();
			Range<Integer> otherSpan = otherRange.span();
			Integer thisStart = thisSpan.lowerEndpoint();
			Integer otherStart = otherSpan.lowerEndpoint();
			int order = thisStart.compareTo(otherStart);
			order = order == 0 ? -1 : order;
			if (order != 0)
				if (direction == 0)
					direction = order;
				else if (direction != order)
					return false;
		}
		return direction < 0;
	}

	/**
	 * Mirrors lessThan but uses span ends, and equal ends count as greater.
	 */
	public final boolean greaterThan(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		int direction = 0;
		for (int i = 0; i < this.columnCount(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() || otherRange.isEmpty())
				continue;
			Range<Integer> thisSpan = thisRange.span();
			Range<Integer> otherSpan = otherRange.span();
			Integer thisEnd = thisSpan.upperEndpoint();
			Integer otherEnd = otherSpan.upperEndpoint();
			int order = thisEnd.compareTo(otherEnd);
			order = order == 0 ? 1 : order;
			if (order != 0)
				if (direction == 0)
					direction = order;
				else if (direction != order)
					return false;
		}
		return direction > 0;
	}

	public final int countEmpty() {
		int res = 0;
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			if (thisRange.isEmpty())
				res++;
		}
		return res;
	}

	public final int countNonEmpty() {
		return columnCount() - countEmpty();
	}

	/**
	 * True only when some column is empty only in this shape and another column is empty only in
	 * other.
	 */
	public final boolean hasMixedEmpty(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		boolean emptyMatch = false;
		boolean nonEmptyMatch = false;
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() && !otherRange.isEmpty())
				emptyMatch = true;
			if (!thisRange.isEmpty() && otherRange.isEmpty())
				nonEmptyMatch = true;
			if (emptyMatch && nonEmptyMatch)
				return true;
		}

		return false;
	}

	/**
	 * True when no column is non-empty in both shapes, which includes the case where both are
	 * entirely empty.
	 */
	public final boolean disjointColumns(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		boolean commonColumn = false;
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (!thisRange.isEmpty() && !otherRange.isEmpty()) {
				commonColumn = true;
				break;
			}
		}
		return !commonColumn;
	}

	/**
	 * Both shapes must be empty in exactly the same columns.
	 */
	public final boolean sameEmptiness(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		boolean res = true;
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() && !otherRange.isEmpty()) {
				res = false;
				break;
			}
			if (!thisRange.isEmpty() && otherRange.isEmpty()) {
				res = false;
				break;
			}
		}

		return res;
	}

	/**
	 * Because ranges are closed-open, adjacency is an equality of endpoints: this [0,3) and other
	 * [3,5) touch, and so does the reverse order.
	 */
	public final boolean touchesEnd(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		boolean res = false;
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() || otherRange.isEmpty())
				continue;
			if (thisRange.span().upperEndpoint().equals(otherRange.span().lowerEndpoint())) {
				res = true;
				break;
			}
			if (otherRange.span().upperEndpoint().equals(thisRange.span().lowerEndpoint())) {
				res = true;
				break;
			}
		}

		return res;
	}

	public final boolean sharesLowerBound(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		boolean res = false;
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() || otherRange.isEmpty())
				continue;
			if (thisRange.span().lowerEndpoint().equals(otherRange.span().lowerEndpoint())) {
				res = true;
				break;
			}
		}

		return res;
	}

	public final boolean sharesUpperBound(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		boolean res = false;
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() || otherRange.isEmpty())
				continue;
			if (thisRange.span().upperEndpoint().equals(otherRange.span().upperEndpoint())) {
				res = true;
				break;
			}
		}

		return res;
	}

	/**
	 * Unlike compareColumns, which nets the votes, this only asks whether each side is ahead in at
	 * least one column. Columns with identical spans count for neither side.
	 */
	public final boolean crosses(ColumnShape other) {
		checkArgument(this.columnCount() == other.columnCount(), "Cannot compare columns from different tables %s %s",
				this.columnCount(), other.columnCount());
		int left = 0, right = 0;
		int leftGreater = 0, rightGreater = 0;
		for (int i = 0; i < this.columnCount(); i++) {
			RangeSet<Integer> thisRange = this.ranges.get(i);
			RangeSet<Integer> otherRange = other.ranges.get(i);
			if (thisRange.isEmpty() || otherRange.isEmpty())
				continue;
			Range<Integer> thisSpan = thisRange.span();
			Range<Integer> otherSpan = otherRange.span();
			int thisStart = thisSpan.lowerEndpoint();
			int otherStart = otherSpan.lowerEndpoint();
			if (thisStart < otherStart)
				left++;
			else if (thisStart > otherStart)
				right++;
			else {
				int thisEnd = thisSpan.upperEndpoint();
				int otherEnd = otherSpan.upperEndpoint();

				if (thisEnd > otherEnd)
					leftGreater++;
				else if (thisEnd < otherEnd)
					rightGreater++;
			}
		}
		return (left + leftGreater) > 0 && (right + rightGreater) > 0;
	}

	/**
	 * Since connected ranges coalesce, more than one range means the column has a gap.
	 */
	public final boolean hasMultipleRanges() {
		for (int col = 0; col < ranges.size(); col++) {
			RangeSet<Integer> column = ranges.get(col);
			if (!column.isEmpty() && column.asRanges().size() > 1)
				return true;
		}
		return false;
	}

	/**
	 * Counts gaps rather than ranges: a column with three ranges gives 2, and a shape without gaps
	 * gives 0.
	 */
	public final int maxRangeCount() {
		int res = 0;
		for (int col = 0; col < ranges.size(); col++) {
			RangeSet<Integer> column = ranges.get(col);
			if (!column.isEmpty()) {
				res = Math.max(res, column.asRanges().size() - 1);
			}
		}
		return res;
	}

	public final String describe() {
		// Every character other than digits, commas, brackets, parentheses and spaces becomes '-',
		// including the separator Guava prints between range endpoints.
		return ranges.toString().replaceAll("[^0-9,\\[\\]\\)\\( ]", "-");
	}

	/**
	 * Works on copies of this shape's sets, so neither operand changes. Removing [2,3) from [0,5)
	 * leaves [0,2) and [3,5).
	 */
	public final ColumnShape subtract(ColumnShape toSubtract) {
		checkArgument(this.columnCount() == toSubtract.columnCount(),
				"Cannot compare columns from different tables %s %s", this.columnCount(), toSubtract.columnCount());
		List<RangeSet<Integer>> res = new ArrayList<RangeSet<Integer>>();
		for (int i = 0; i < this.ranges.size(); i++) {
			RangeSet<Integer> thisColumn = TreeRangeSet.create(this.ranges.get(i));
			RangeSet<Integer> otherColumn = toSubtract.ranges.get(i);
			thisColumn.removeAll(otherColumn);
			res.add(thisColumn);
		}
		return new ColumnShape(res);
	}
}
