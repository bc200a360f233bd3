/*
 * Checks that SequenceOrderer.computeScore gives the same array for a shape whether or not the
 * same instance has scored another shape first. Any state carried from one call into the next
 * would change the result. Shapes and blocks are built by hand from one integer range per row.
 */
package app.dalrato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import app.columns.ColumnShape;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import groups.ResultTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import xpath.XPath;

class SequenceOrdererTest {

	@Test
	void blocksScoreTheSameInASortedShapeWhateverShapeWasScoredBefore() {
		// two rows: a and b, c and d fill one row each, every pair lining up only in the first sorted shape
		List<ResultTable> blocks = Arrays.asList(block(Range.closedOpen(0, 1), null), block(null, Range.closedOpen(0, 1)),
				block(Range.closedOpen(2, 3), null), block(null, Range.closedOpen(2, 3)));
		// Both rows cover 0 to 3, so each block's range falls inside it.
		ColumnShape lined = shape(Range.closedOpen(0, 3), Range.closedOpen(0, 3));
		// Both rows cover -5 to 10, a different, wider shape scored second.
		ColumnShape wider = shape(Range.closedOpen(-5, 10), Range.closedOpen(-5, 10));

		SequenceOrderer orderer = new SequenceOrderer();
		// The first score is discarded; this call only runs the orderer once before the
		// comparison.
		orderer.computeScore(lined, blocks, blocks);

		// A fresh orderer gives the reference score, and the reused orderer must match it element
		// by element.
		assertArrayEquals(new SequenceOrderer().computeScore(wider, blocks, blocks), orderer.computeScore(wider, blocks, blocks));
	}

	@SafeVarargs
	private static ColumnShape shape(Range<Integer>... rows) {
		// The constructor gets an empty list, and ranges is then replaced with one RangeSet per
		// row, in row order.
		ColumnShape shape = new ColumnShape(Collections.<ColumnShape>emptyList());
		shape.ranges = new ArrayList<RangeSet<Integer>>();
		for (Range<Integer> row : rows) {
			RangeSet<Integer> set = TreeRangeSet.create();
			// A null row leaves that row's set empty, so the block has nothing there.
			if (row != null) set.add(row);
			shape.ranges.add(set);
		}
		return shape;
	}

	@SafeVarargs
	private static ResultTable block(Range<Integer>... rows) {
		ResultTable block = new ResultTable(XPath.SELF_PATH);
		// Each block carries its own shape built from the given rows.
		block.columnShape = shape(rows);
		return block;
	}
}
