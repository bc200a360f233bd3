/*
 * Searches for the order of blocks whose column shapes together cover a target shape, and scores
 * each complete order. findBestOrder recurses: it finds the first point of the target not yet
 * covered by the union of the placed blocks, tries each unplaced block that starts exactly there
 * without overlapping that union, and keeps the best-scoring result. computeScore and
 * countOrthogonalPairs rate an order, using neighbour lookups and several penalty counts. The
 * neighbours map is built once from the rows of the first call and reused, and pair counts are
 * cached per instance across calls.
 */
package app.dalrato;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;
import com.google.common.collect.TreeRangeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.columns.ColumnShape;
import groups.ResultTable;
import singleton.Instance;
import singleton.InstanceHolder;
import xmlutil.TimeoutCheck;
import xpath.XPath;

// class for selecting best order of blocks

@SuppressWarnings("WeakerAccess")
class SequenceOrderer {
    private static final Logger logger = LoggerFactory.getLogger(SequenceOrderer.class);

    // orders better scores first
    public static final Comparator<int[]> scoreOrder = new Comparator<int[]>() {
        @Override
        public int compare(int[] o1, int[] o2) {
            // Never returns 0: equal scores give 1, so in findBestOrder a later score that ties
            // the best is not taken and the first one found wins.
            return (isGreater(o1, o2)) ? -1 : 1;
        }
    };

    // returns true if o1 is better then o2
    static boolean isGreater(int[] o1, int[] o2) {
        // Compares the first four elements lexicographically. A null score is never better, and
        // any non-null score beats null. Example: {10,0,5,-3} beats {10,-1,7,-1} at the second
        // element, and equal arrays give false.
        if (o1 == null)
            return false;
        if (o2 == null)
            return true;

        if (o1[0] > o2[0])
            return true;
        if (o1[0] == o2[0]) {
            if (o1[1] > o2[1])
                return true;
            if (o1[1] == o2[1]) {
                if (o1[2] > o2[2])
                    return true;
                if (o1[2] == o2[2]) {
                    if (o1[3] > o2[3])
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Built lazily on the first countRemovableBlocks call from the rows passed then, and reused
     * afterwards. Maps each removal candidate to the enclosed neighbours found for it.
     */
    private Map<ResultTable, List<ResultTable>> neighbours = null;
    /**
     * Symmetric cache of pair counts, stored under both (a,b) and (b,a). It is filled only for
     * pairs whose columns are not disjoint.
     */
    private Table<ResultTable, ResultTable, Integer> pairCounts = HashBasedTable.create();

    private Instance tracker = InstanceHolder.getInstance();

    /**
     * Returns {column, position}, where position is the lower endpoint of the uncovered part's
     * span in the first column where left has points not covered by right. Returns null when right
     * covers all of left, and a null right counts as covering nothing.
     */
    private static int[] findFirstDifference(ColumnShape left, ColumnShape right) {
        for (int i = 0; i < left.columnCount(); i++) {
            RangeSet<Integer> set = TreeRangeSet.create(left.ranges.get(i));
            if (right != null)
                set.removeAll(right.ranges.get(i));
            if (!set.isEmpty()) {
                return new int[]{ i, set.span().lowerEndpoint() };
            }
        }
        return null;
    }

    /**
     * Unions, in first-found order, the blocks whose span in some column ends exactly where this
     * shape's span in that column starts. Empty columns are skipped.
     */
    private static Set<ResultTable> collectLeftNeighbours(ColumnShape columnShape, List<ResultTable> list) {
        Set<ResultTable> result = new LinkedHashSet<>();
        for (int i = 0; i < columnShape.columnCount(); i++) {
            RangeSet<Integer> set = columnShape.ranges.get(i);
            if (set.isEmpty())
                continue;
            int index = set.span().lowerEndpoint();
            List<ResultTable> nb = findLeftNeighbours(i, index, list);
            result.addAll(nb);
        }
        return result;
    }

    /**
     * Mirror of collectLeftNeighbours: matches blocks whose span starts where this shape's span in
     * that column ends.
     */
    private static Set<ResultTable> collectRightNeighbours(ColumnShape columnShape, List<ResultTable> list) {
        Set<ResultTable> result = new LinkedHashSet<>();
        for (int i = 0; i < columnShape.columnCount(); i++) {
            RangeSet<Integer> set = columnShape.ranges.get(i);
            if (set.isEmpty())
                continue;
            int index = set.span().upperEndpoint();
            List<ResultTable> nb = findRightNeighbours(i, index, list);
            result.addAll(nb);
        }
        return result;
    }

    /**
     * Only the overall span of each block's column is compared, so gaps inside a multi-range
     * column are ignored.
     */
    private static List<ResultTable> findLeftNeighbours(int columnIndex, int at, List<ResultTable> from) {
        List<ResultTable> result = new ArrayList<>();
        for (ResultTable block : from) {
            RangeSet<Integer> rs = block.columnShape.ranges.get(columnIndex);
            if (rs.isEmpty())
                continue;
            Range<Integer> range = rs.span();
            if (range.upperEndpoint() == at)
                result.add(block);
        }
        return result;
    }

    private static List<ResultTable> findRightNeighbours(int columnIndex, int at, List<ResultTable> from) {
        List<ResultTable> result = new ArrayList<>();
        for (ResultTable block : from) {
            RangeSet<Integer> rs = block.columnShape.ranges.get(columnIndex);
            if (rs.isEmpty())
                continue;
            Range<Integer> range = rs.span();
            if (range.lowerEndpoint() == at)
                result.add(block);
        }
        return result;
    }

    /**
     * Counts blocks that have an optional path and more than one range. countOrthogonalPairs
     * subtracts this count as a penalty.
     */
    private static int countFlagged(List<ResultTable> list) {
        int flagged = 0;
        for (ResultTable block : list) {
            if (block.xpath.hasOptional() && block.columnShape.hasMultipleRanges())
                flagged++;
        }
        return flagged;
    }

    /**
     * Returns 1 as soon as one candidate from the neighbours map overlaps shape, is not already in
     * head and passes canRemove, and a non-optional head block also partially overlaps it without
     * enclosing it. That pairing is stored in removed as replacement to block. Otherwise it
     * returns 0, because count is never incremented.
     */
    private int countRemovableBlocks(ColumnShape shape, List<ResultTable> head, List<ResultTable> tail, LinkedHashMap<ResultTable, ResultTable> removed) {
        int count = 0;
        if (neighbours == null) {
            Map<ResultTable, List<ResultTable>> result = new LinkedHashMap<>();
            for (ResultTable block : tail) {
                List<ResultTable> thisResult = new ArrayList<>();
                // Candidates must have an optional path. A text-ending block with several ranges
                // is taken with an empty neighbour list. Any other block must not have multiple
                // ranges and must have more than one non-empty column.
                if (!block.xpath.hasOptional())
                    continue;
                if (!block.xpath.endsWith(XPath.TEXT) || !block.columnShape.hasMultipleRanges()) { // otherwise the block needs an enclosed neighbour that changes its emptiness
                    if (block.columnShape.hasMultipleRanges())
                        continue;
                    if (block.columnShape.countNonEmpty() <= 1)
                        continue;
                    // Scans the other blocks whose path differs by one at position 1 and which
                    // this block encloses, subtracting each from a running remainder. The block
                    // qualifies once such a neighbour, or the non-empty remainder, differs from it
                    // in which columns are empty. Neighbours collected up to that point become its
                    // list.
                    boolean found = false;
                    ColumnShape total = new ColumnShape(Arrays.asList(block.columnShape));
                    for (ResultTable neighbour : tail) {
                        if (neighbour == block)
                            continue;
                        if (block.xpath.differsByOneAt(neighbour.xpath, 1) && block.columnShape.encloses(neighbour.columnShape)) {
                            thisResult.add(neighbour);
                            total = total.subtract(neighbour.columnShape);
                            if (!block.columnShape.sameEmptiness(neighbour.columnShape)
                                || (total.countNonEmpty() > 0 && !block.columnShape.sameEmptiness(total))) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found)
                        continue;
                }
                result.put(block, thisResult);
            }
            neighbours = result;
        }

        for (Map.Entry<ResultTable, List<ResultTable>> entry : neighbours.entrySet()) {
            ResultTable block = entry.getKey();
            if (shape.intersects(block.columnShape) && !head.contains(block)) {
                if (canRemove(shape, block, entry.getValue())) {
                    for (ResultTable replacement : head) {
                        if (replacement.xpath.hasOptional())
                            continue;
                        if (!block.columnShape.intersects(replacement.columnShape) || replacement.columnShape.encloses(block.columnShape))
                            continue;
                        removed.put(replacement, block);
                        break;
                    }
                    // With the fresh map passed from countOrthogonalPairs, a non-empty map means
                    // the loop above has just stored a pairing.
                    if (removed.size() > 0)
                        return count + 1;
                }
            }
        }
        return count;
    }

    /**
     * Subtracts the listed neighbours, except those shaped exactly like shape, from the block. The
     * block is not removable if nothing remains, or if also subtracting shape would raise the
     * largest range count of the remainder.
     */
    private static boolean canRemove(ColumnShape shape, ResultTable block, List<ResultTable> list) {
        if (block.xpath.endsWith(XPath.TEXT) && block.columnShape.hasMultipleRanges()) // a text-ending block with multiple ranges is always removable
            return true;
        ColumnShape total = new ColumnShape(Arrays.asList(block.columnShape));
        for (ResultTable neighbour : list) {
            if (!neighbour.columnShape.equals(shape))
                total = total.subtract(neighbour.columnShape);
        }
        if (total.isEmpty())
            return false;
        int maxMaybe = total.maxRangeCount();
        if (total.subtract(shape).maxRangeCount() > maxMaybe)
            return false;
        return true;
    }

    /**
     * Checks each pair i<j once and skips any block with an optional path.
     */
    private static int countIntertwinedPairs(List<ResultTable> list) {
        int count = 0;
        logger.trace("countIntertwined {}", formatIds(list));
        for (int i = 0; i < list.size(); i++) {
            ResultTable one = list.get(i);
            if (one.xpath.hasOptional())
                continue;
            for (int j = i + 1; j < list.size(); j++) {
                ResultTable two = list.get(j);
                if (two.xpath.hasOptional())
                    continue;
                if (one.columnShape.crosses(two.columnShape)) {
                    logger.trace("intertwined1: {}", one.xpath);
                    logger.trace("intertwined2: {}", two.xpath);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Block indexes as a sorted, duplicate-free string for trace logs.
     */
    private static String formatIds(Collection<ResultTable> list) {
        TreeSet<Integer> result = new TreeSet<>();
        for (ResultTable block : list)
            result.add(block.index);
        return result.toString();
    }

    // head - list of already placed blocks, tail - list of unplaced blocks, ordered - list to store better order
    // returns the score of the best order found (bigger is better), {0, -1, 0, 0} on timeout or when nothing fits
    final int[] findBestOrder(Comparator<int[]> comparator, ColumnShape sorted, ColumnShape suffix, List<ResultTable> head, List<ResultTable> tail, List<ResultTable> ordered, List<ResultTable> list, TimeoutCheck timeout) {
        // The timeout is checked on entry and after every recursive call, so once it expires the
        // whole search unwinds with the sentinel score.
        if (!timeout.condition.isRunning())
            return new int[]{ 0, -1, 0, 0 }; // timed out
        logger.trace("head={} tail={} {} {}", head.size(), tail.size(), formatIds(head), formatIds(tail));

        int[] bestScore = null;
        List<ResultTable> bestResult = null;

        // The body runs once, because every path through it returns.
        for (;;) {
            int[] index = findFirstDifference(sorted, suffix);
            // No point of sorted is left uncovered, so head is a complete order. It is copied into
            // ordered and scored with the covered union.
            if (index == null) {
                ordered.addAll(head);
                int[] result = computeScore(suffix, head, list);
                logger.trace("score={}", Arrays.toString(result));
                return result;
            }

            // From three placed blocks on, a partial order that already carries an orthogonal-pair
            // penalty is cut off. It returns its span and penalty followed by zeros, and ordered
            // is left unfilled.
            if (head.size() >= 3) {
                int penalty = countOrthogonalPairs(suffix, head, list);
                if (penalty != 0) {
                    if (suffix == null)
                        return null;
                    return new int[]{ suffix.totalSpan(), penalty, 0, 0 };
                }
            }

            int column = index[0];
            int start = index[1];

            // Only a block whose span in the uncovered column starts exactly at the uncovered
            // point, and which does not overlap the placed union, can come next. Each order
            // therefore grows from the lowest gap without overlaps.
            for (ResultTable maybe : tail) {
                RangeSet<Integer> rs = maybe.columnShape.ranges.get(column);
                if (rs.isEmpty() || rs.span().lowerEndpoint() != start)
                    continue;
                if (suffix != null && maybe.columnShape.intersects(suffix))
                    continue;
                ColumnShape extended = new ColumnShape(Arrays.asList(suffix, maybe.columnShape));

                // Copies keep head and tail unchanged for the next candidate in this loop.
                List<ResultTable> listInternal = new ArrayList<>(tail);
                listInternal.remove(maybe);
                List<ResultTable> listExternal = new ArrayList<>(head);   // do not modify head!
                listExternal.add(maybe);

                List<ResultTable> result = new ArrayList<>();

                int[] score = findBestOrder(comparator, sorted, extended, listExternal, listInternal, result, list, timeout);

                if (!timeout.condition.isRunning())
                    return new int[]{ 0, -1, 0, 0 }; // timed out
                // With scoreOrder, compare is negative only when score is strictly better, so the
                // best is replaced only on improvement.
                if (bestScore != null && comparator.compare(score, bestScore) >= 0) {
                    continue;
                }
                bestScore = score;
                bestResult = result;
            }

            // If no candidate starts at the uncovered point, the branch is a dead end and gets the
            // sentinel.
            if (bestResult != null) {
                ordered.addAll(bestResult);
                return bestScore;
            }
            return new int[]{ 0, -1, 0, 0 };
        }
    }

    /**
     * Builds {covered span, orthogonal-pair penalty, sum of non-empty columns, minus block count},
     * which isGreater compares element by element. Wider coverage wins first, then a penalty of 0
     * over a negative one, then more filled columns, then fewer blocks. Example: three blocks
     * spanning 10 with no penalty and 2, 1 and 2 non-empty columns score {10, 0, 5, -3}.
     */
    final int[] computeScore(ColumnShape sortedShape, List<ResultTable> ordered, List<ResultTable> rows) {
        if (sortedShape == null)
            return new int[]{ 0, -1, 0, 0 };

        int intertwined = countOrthogonalPairs(sortedShape, ordered, rows);
        int nonEmpty = 0;
        int total = 0;
        for (ResultTable table : ordered) {
            nonEmpty += table.columnShape.countNonEmpty();
            total++;
        }
        int[] result = new int[]{ sortedShape.totalSpan(), intertwined, nonEmpty, -total };
        return result;
    }

    // 0 - best order, negative - penalty, -1 without a shape
    private int countOrthogonalPairs(ColumnShape sortedShape, List<ResultTable> ordered, List<ResultTable> rows) {
        if (sortedShape == null)
            return -1;
        logger.trace("countOrthogonals {} {}", formatIds(ordered), sortedShape.describe());

        Multimap<Integer, Integer> pairs = TreeMultimap.create();

        // A pair's count is 1 when the two shapes differ in empty columns and touch at an end. For
        // shapes in disjoint columns, it is 1 when both share the target's lower bound, or both
        // share its upper bound, or they have a common left or a common right neighbour among the
        // ordered blocks.
        for (int i = 0; i < ordered.size(); i++) {
            ResultTable t1 = ordered.get(i);
            for (int j = i + 1; j < ordered.size(); j++) {
                ResultTable t2 = ordered.get(j);
                Integer count = pairCounts.get(t1, t2);
                if (count == null) {
                    count = 0;
                    ColumnShape shape1 = t1.columnShape;
                    ColumnShape shape2 = t2.columnShape;
                    if (shape1.hasMixedEmpty(shape2) && shape1.touchesEnd(shape2)) {
                        ++count;
                        logger.trace("c1={}", (String) null);
                        logger.trace("c2={}", (String) null);
                        logger.trace("s1={}", t1.columnShape.describe());
                        logger.trace("s2={}", t2.columnShape.describe());
                    } else if (shape1.disjointColumns(shape2)) {
                        boolean safe = false;
                        {
                            // check if both shapes share the same lower bound
                            boolean firstShares = shape1.sharesLowerBound(sortedShape);
                            boolean secondShares = shape2.sharesLowerBound(sortedShape);
                            safe = firstShares && secondShares;
                        }
                        if (!safe) {
                            // check if both shapes share the same uppper bound
                            boolean firstShares = shape1.sharesUpperBound(sortedShape);
                            boolean secondShares = shape2.sharesUpperBound(sortedShape);
                            safe = firstShares && secondShares;
                        }

                        if (!safe) {
                            // check if both shapes have same left neighbours
                            Set<ResultTable> left1 = collectLeftNeighbours(shape1, ordered);
                            Set<ResultTable> left2 = collectLeftNeighbours(shape2, ordered);
                            left1.retainAll(left2);
                            safe = left1.size() > 0;
                            if (safe)
                                logger.trace("bothHasSameLeftNeighbours={}", left1.size());
                        }

                        if (!safe) {
                            // check if both shapes have same right neighbours
                            Set<ResultTable> right1 = collectRightNeighbours(shape1, ordered);
                            Set<ResultTable> right2 = collectRightNeighbours(shape2, ordered);
                            right1.retainAll(right2);
                            safe = right1.size() > 0;
                            if (safe)
                                logger.trace("bothHasSameRightNeighbours={}", right1.size());
                        }

                        if (safe) {
                            ++count;
                            logger.trace("c1={}", (String) null);
                            logger.trace("c2={}", (String) null);
                            logger.trace("s1={}", t1.columnShape.describe());
                            logger.trace("s2={}", t2.columnShape.describe());
                        }
                    }

                    if (!shape1.disjointColumns(shape2)) { // a disjoint pair's count depends on the sorted shape and the order
                        pairCounts.put(t1, t2, count);
                        pairCounts.put(t2, t1, count);
                    }
                }

                // Linked pairs are recorded in both directions under their positions in ordered,
                // so the number of values under a key is that block's partner count.
                if (count > 0) {
                    pairs.put(i, j);
                    pairs.put(j, i);
                }
            }
        }

        int bad = 0;
        int mismatchCount = 0;
        boolean flag = true;

        // Each linked block must have exactly one partner, or be the single block linked to every
        // other linked block; a second such hub, or any other partner count, fails. Without a hub,
        // more than two single-partner blocks also fail. Example: links 0-1 and 2-3 give four
        // single-partner blocks and fail, while links from 0 to 1, 2 and 3 make 0 a hub and pass.
        Set<Integer> keys = pairs.keySet();
        for (Integer key : keys) {
            int partners = pairs.get(key).size();
            if (partners == 1) {
                bad++;
                continue;
            }
            // at most one block may be paired with all others
            if (partners == keys.size()-1 && ++mismatchCount <= 1)
                continue;
            flag = false;
        }

        if (mismatchCount == 0 && bad > 2)
            flag = false;

        // each further penalty is only counted while no earlier one applies
        int result = flag ? 0 : -1;
        // The result is therefore -1, or else minus the flagged count, or else minus the removable
        // count, or else minus the intertwined-pair count. It is never positive.
        result -= result < 0 ? 0 : countFlagged(ordered);
        result -= result < 0 ? 0 : countRemovableBlocks(sortedShape, ordered, rows, new LinkedHashMap<ResultTable, ResultTable>());
        result -= result < 0 ? 0 : countIntertwinedPairs(ordered);
        return result;
    }

}
