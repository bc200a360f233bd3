/*
 * Splits a set of candidate result tables into a tree by their column shapes, then chooses a
 * subset of them to keep. partition() drops tables with several ranges and duplicate shapes, then
 * split() recursively picks a container table and sorts the rest into left, right and inside child
 * nodes. solve() must run next: it scores each node bottom-up through SequenceOrderer, summing
 * four-part scores from left, container-or-inside and right. collectBest() then walks the tree
 * again in left, middle, right order to gather the chosen tables, descending into children whose
 * score is marked invalid.
 */
package app.dalrato;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.columns.ColumnShape;
import groups.ResultTable;
import singleton.Instance;
import singleton.InstanceHolder;
import request.RequestContext;
import xmlutil.TimeoutCheck;
import xpath.XPath;

public class ColumnPartitioner {
  private static final Logger log = LoggerFactory.getLogger(ColumnPartitioner.class);
  /**
   * Tables this node partitions; split() may remove intersecting tables from this list when it
   * holds more than 30.
   */
  private final List<ResultTable> columns;
  /**
   * The full input list before filtering, handed to every node and passed to the orderer for
   * scoring.
   */
  private final List<ResultTable> sourceColumns;
  private final SequenceOrderer orderer;
  /**
   * Container chosen by split(); it stays null when split() returned false, and collectBest() then
   * takes its no-container branch.
   */
  private ResultTable widest;
  private ColumnPartitioner left, right, inside;
  /**
   * Tables chosen by solve() for this node, including those taken from its children.
   */
  List<ResultTable> best;
  /**
   * Four-element score summed by solve(); a negative second element marks it invalid, so
   * collectBest() rebuilds that subtree instead of using best.
   */
  int[] bestScore;
  /**
   * Score of the container alone, set in solve() only when widest is present.
   */
  private int[] widestScore = null;
  private List<ResultTable> result;
  private Instance state = InstanceHolder.getInstance();
  /**
   * Children receive the parent's instance, so one check covers the whole tree.
   */
  private final TimeoutCheck timeoutCheck;
  
  /**
   * Works on a copy so orig keeps every table; orig is still used for debug indexes and as
   * sourceColumns for scoring.
   */
  static ColumnPartitioner partition(List<ResultTable> orig) {
     List<ResultTable> list = new ArrayList<ResultTable>(orig);
     for (int c = 0; c < list.size(); c++) {
      if (log.isDebugEnabled()) {
        log.debug("c=" + orig.indexOf(list.get(c)) + " ca=" + list.get(c).columnShape.totalSpan() + " s="
            + list.get(c).columnShape.describe() + " xp=" + list.get(c).xpath);
      }
      // Tables whose shape has more than one range are dropped; c is decremented so the element
      // shifted into this index is checked next.
      if (list.get(c).columnShape.hasMultipleRanges()) {
        if (log.isDebugEnabled()) {
          log.debug("hasHoles " + orig.indexOf(list.get(c)));
        }
        list.remove(c--);
      }
     }
     removeDuplicates(list);
     // Passing null makes the root create its own TimeoutCheck.
     ColumnPartitioner best = new ColumnPartitioner(list, orig, new SequenceOrderer(), null);
     best.split();
     return best;
  }
  
  /**
   * Keeps one table per distinct ColumnShape, compared through HashMap equality, among tables
   * whose xpath is not plain; plain ones are never removed.
   */
  private static void removeDuplicates(List<ResultTable> list) {
    Map<ColumnShape, ResultTable> map = new HashMap<ColumnShape, ResultTable>();
    List<ResultTable> listCopy = new ArrayList<ResultTable>(list);
    // Iterates a copy because the loop removes entries from list.
    for (ResultTable result: listCopy) {
      if (result.xpath.isPlain()) {
        continue;
      }
      ColumnShape shape = result.columnShape;
      ResultTable dupe;
      if ((dupe = map.get(shape)) == null) {
        map.put(shape, result);
      } else {
        // A path ending in an a element wins, the newer table checked first; otherwise the one
        // with more steps wins, and a tie such as 5 against 5 steps keeps the table already
        // stored.
        ResultTable keep = result.xpath.endsWithElement("a") ? result 
            : dupe.xpath.endsWithElement("a") ? dupe 
            : result.xpath.steps.size() > dupe.xpath.steps.size() ? result : dupe;
        map.put(shape, keep);
        // The loser is removed, and the winner stays in the map so later duplicates compete with
        // it.
        list.remove(result == keep ? dupe : result);
      }
    }
  }

  /**
   * Adds two score arrays position by position into a new array; both need at least four elements
   * and only the first four are used.
   */
  private static int[] addScores(int[] b1, int[] b2) {
    return new int[] {
     b1[0] + b2[0],
     b1[1] + b2[1],
     b1[2] + b2[2],
     b1[3] + b2[3]
    };
  }
  
  private ColumnPartitioner(List<ResultTable> columns, List<ResultTable> sourceColumns, SequenceOrderer orderer, TimeoutCheck timeoutCheckIn) {
    this.columns = columns;
    this.sourceColumns = sourceColumns;
    this.orderer = orderer;
    // Without a supplied check, a fresh TimeoutCheck is made over a new RequestContext.
    this.timeoutCheck = timeoutCheckIn == null ? new TimeoutCheck(new RequestContext(1410065408L)) : timeoutCheckIn;
  }
  
  /**
   * Returns true only when a container was found and the rest could be placed around it; on false
   * the node keeps no container and no children.
   */
  private boolean split() {
    if (columns.size() < 2) {
      return false;
    }
    List<ResultTable> left = new ArrayList<ResultTable>();
    List<ResultTable> right = new ArrayList<ResultTable>();
    List<ResultTable> inside = new ArrayList<ResultTable>();
    List<ResultTable> intersectsLeft = new ArrayList<ResultTable>();
    List<ResultTable> intersectsRight = new ArrayList<ResultTable>();
    List<ResultTable> intersectsBoth = new ArrayList<ResultTable>();
    List<ResultTable> crossing = new ArrayList<ResultTable>();
    List<ResultTable> independent = new ArrayList<ResultTable>();
    ResultTable container = pickWidest(columns, inside, left, right, intersectsLeft, intersectsRight, intersectsBoth,
      crossing, independent);
    if (container == null) {
      return false;
    }
    // Any table crossing the container, or disjoint from it but comparing equal, stops the split.
    if (independent.size() > 0 || crossing.size() > 0) {
      return false;
    }
    if (intersectsLeft.size() > 0 || intersectsRight.size() > 0 || intersectsBoth.size() > 0) {
      // only large sets drop the intersecting columns and go on splitting
      if (columns.size() <= 30) {
        return false;
      }
      // Intersecting tables are removed from columns itself, so solve() no longer sees them at
      // this node; clearing the lists lets the child conditions below succeed.
      columns.removeAll(intersectsBoth);
      intersectsBoth.clear();
      columns.removeAll(intersectsLeft);
      intersectsLeft.clear();
      columns.removeAll(intersectsRight);
      intersectsRight.clear();
    }
    // Reserves end up holding only tables not placed left or right, which are the inside tables.
    List<ResultTable> reserves = new ArrayList<ResultTable>(columns);
    this.widest = container;
    reserves.remove(container);
    if (left.size() > 0 && intersectsLeft.size() == 0) {
      this.left = new ColumnPartitioner(left, sourceColumns, orderer, timeoutCheck);
      reserves.removeAll(left);
    }
    if (right.size() > 0 && intersectsRight.size() == 0) {
      this.right = new ColumnPartitioner(right, sourceColumns, orderer, timeoutCheck);
      reserves.removeAll(right);
    }
    if (reserves.size() > 0) {
      // Tables that only repeat the container with some columns blank are dropped before an inside
      // child is built.
      removeEquivalent(container, reserves);
      if (reserves.size() > 0) {
        this.inside = new ColumnPartitioner(reserves, sourceColumns, orderer, timeoutCheck);
      }
    }
    // Children are split only after all three exist, depth first, each working on its own list.
    if (this.left != null) {
      this.left.split();
    }
    if (this.right != null) {
      this.right.split();
    }
    if (this.inside != null) {
      this.inside.split();
    }
    return true;
  }
  
  /**
   * Chooses the container and puts every other table into exactly one of the output lists, which
   * should be empty on entry. Returns null if no table has a range at any column index.
   */
  private static ResultTable pickWidest(List<ResultTable> columns, List<ResultTable> inside, List<ResultTable> left,
      List<ResultTable> right, List<ResultTable> intersectsLeft, 
      List<ResultTable> intersectsRight, List<ResultTable> intersectsBoth, List<ResultTable> crossing,
      List<ResultTable> independent) {
    ResultTable container = null;
    // The first table's column count bounds the scan, so columns must not be empty.
    int width = columns.iterator().next().columnShape.columnCount();
    int widestNonempty = 0;
    int wider = 0;
    for (ResultTable table: columns) {
      if (table.columnShape.countNonEmpty() > widestNonempty) {
        widestNonempty = table.columnShape.countNonEmpty();
      }
    }
    boolean found = false;
    // Scans column indexes from the left and stops after the first index where any table has a
    // range; only tables with the largest count of non-empty columns compete.
    for (int i = 0; i < width && !found; i++) {
      for (ResultTable table: columns) {
        int span;
        RangeSet<Integer> rangeSet = table.columnShape.ranges.get(i);
        Range<Integer> range = rangeSet == null || rangeSet.isEmpty() ? null : rangeSet.span();
        if (range != null) {
          found = true;
          // The winner at that index has the widest span, upper minus lower endpoint, with ties
          // going to the larger totalSpan: spans 0..4 and 0..4 tie at 4, then totalSpan 9 beats 6.
          // If every span there is zero, no container is picked and null is returned.
          if (table.columnShape.countNonEmpty() == widestNonempty 
            && ((span = range.upperEndpoint() - range.lowerEndpoint()) > wider || 
            (span == wider && container != null && container.columnShape.totalSpan() < table.columnShape.totalSpan()))) {
            wider = span;
            container = table;
          }
        }
      }
    }
    if (container == null) {
      return null;
    }
    if (log.isDebugEnabled()) {
      log.debug("widest=" + container.index + " " + container.columnShape.describe());
    }
    // Order of tests matters: crossing first, then inside, then disjoint tables by compareColumns,
    // then the side on which they overlap.
    for (ResultTable candidate: columns) {
      if (candidate != container) {
        if (container.columnShape.crosses(candidate.columnShape)) {
          crossing.add(candidate);
        } else {
          if (log.isDebugEnabled()) {
            log.debug("c=" + candidate.columnShape.describe());
          }
          if (container.columnShape.lessThan(candidate.columnShape) && container.columnShape.greaterThan(candidate.columnShape)) {
            inside.add(candidate);
          } else if (!container.columnShape.intersects(candidate.columnShape)) {
            // A zero result for a disjoint table puts it in independent, which later blocks the
            // split.
            int result = container.columnShape.compareColumns(candidate.columnShape);
            if (result < 0) {
              right.add(candidate);
            } else if (result > 0) {
              left.add(candidate);
            } else {
              independent.add(candidate);
            }
          } else if (container.columnShape.lessThan(candidate.columnShape)) {
            intersectsRight.add(candidate);
          } else if (container.columnShape.greaterThan(candidate.columnShape)) {
            intersectsLeft.add(candidate);
          } else {
            intersectsBoth.add(candidate);
            if (log.isDebugEnabled()) {
              log.debug("widest is intersected from both sides: " + container.columnShape.describe());
              log.debug("intersects from both sides: " + candidate.columnShape.describe());
            }
          }
        }
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("all=" + columns.size() + " " + describe(columns));
      log.debug("left=" + left.size() + " " + describe(left));
      log.debug("right=" + right.size() + " " + describe(right));
      log.debug("inside=" + inside.size() + " " + describe(inside));
      log.debug("intersectsLeft=" + intersectsLeft.size() + " " + describe(intersectsLeft));
      log.debug("intersectsRight=" + intersectsRight.size() + " " + describe(intersectsRight));
      log.debug("intersectsBoth=" + intersectsBoth.size() + " " + describe(intersectsBoth));
      log.debug("independent=" + independent.size() + " " + describe(independent));
    }
    return container;
  }

  /**
   * Removes each inside table whose non-empty ranges all equal the container's and which is empty
   * in at least one column where the container is not, if its maxSpan() exceeds 1. With container
   * {0..3},{0..3}, candidate {0..3},empty is removed, while {0..2},empty is kept since its first
   * range differs.
   */
  private static void removeEquivalent(ResultTable widest, List<ResultTable> inside) {
    int col;
    boolean isSignificant;
    RangeSet<Integer> c1, c2;
    for (int i = 0; i < inside.size(); i++) {
      ResultTable insideResult = inside.get(i);
      ColumnShape shape1 = insideResult.columnShape;
      ColumnShape shape2 = widest.columnShape;
      // Both shapes must have the same column count, otherwise IllegalArgumentException is thrown.
      Preconditions.checkArgument(shape1.columnCount() == shape2.columnCount(),
          "Cannot compare columns from different tables %s %s", shape1.columnCount(), shape2.columnCount());
      isSignificant = false;
      for (col = 0; col < shape1.columnCount(); col++) {
        c1 = shape1.ranges.get(col);
        c2 = shape2.ranges.get(col);
        // ranges are different if c1 is empty but c2 is not empty
        if (c1.isEmpty()) { 
          if (!c2.isEmpty()) {
            isSignificant = true;
          }
        } else if (!c1.equals(c2)) {
          isSignificant = false;
          break;
        }
      }
      if (isSignificant && insideResult.columnShape.maxSpan() > 1) {
        // The index is decremented so the element shifted into this slot is not skipped.
        inside.remove(i--);
      }
    }
  }

  /**
   * Resets this node's results and fills best and bestScore, solving children first; scoreOrder
   * decides between the container and the inside subtree.
   */
  final void solve(Comparator<int[]> scoreOrder) {
    bestScore = new int[4];
    best = new ArrayList<ResultTable>();
    result = null;
    widestScore = null;
    // With no children, the node's own tables are ordered directly.
    if (left == null && inside == null && right == null) {
      if (log.isDebugEnabled()) {
        log.debug("columns=" + describe(columns));
        for (ResultTable result: columns) {
          log.debug("null " + result.columnShape.describe());
        }
      }
      if (columns.size() > 30) { // bail out
        if (log.isDebugEnabled()) {
          log.debug("subset too big " + columns.size());
        }
        // More than 30 tables are not searched: all are kept and the second score element is set
        // to -1 so collectBest() treats the result as invalid.
        bestScore = new int[] {0, -1, 0, 0};
        best.addAll(columns);
      } else if (!columns.isEmpty()) {
        ColumnShape max = ColumnShape.fromColumns(columns);
        if (log.isDebugEnabled()) {
          log.debug("max=" + max.describe());
        }
        bestScore = this.orderer.findBestOrder(scoreOrder, ColumnShape.fromColumns(columns), 
            null, new ArrayList<ResultTable>(), new ArrayList<ResultTable>(columns), 
            this.best, this.sourceColumns, this.timeoutCheck);
        if (log.isDebugEnabled()) {
          log.debug("this.bestScore=" + Arrays.toString(bestScore) + " this.best=" + best.size());
        }
        // If the orderer returns no score or no tables, all tables are kept, with a zero score
        // when none was returned.
        if (bestScore == null || best.size() == 0) {
          bestScore = bestScore == null ? new int[4] : bestScore;
          this.best.addAll(columns);
        }
      }
    }
    if (left != null) {
      if (log.isDebugEnabled()) {
        log.debug("left=" + describe(left.columns));
      }
      this.left.solve(scoreOrder);
      this.best.addAll(this.left.best);
      this.bestScore = addScores(this.bestScore, this.left.bestScore);
      if (log.isDebugEnabled()) {
        log.debug("leftScore:" + Arrays.toString(this.left.bestScore));
      }
    }
    if (widest != null) {
      // The container is scored as a one-table selection against the full source list.
      this.widestScore = this.orderer.computeScore(widest.columnShape,
          Arrays.asList(widest), sourceColumns);
      if (log.isDebugEnabled()) {
        log.debug("widestScore=" + Arrays.toString(widestScore));
      }
      if (inside != null && inside.columnCount() > 0) {
        if (log.isDebugEnabled()) {
          log.debug("inside=" + describe(inside.columns));
        }
        inside.solve(scoreOrder);
        if (log.isDebugEnabled()) {
          log.debug("insideScore:" + Arrays.toString(inside.bestScore) + " " + describe(inside.columns));
        }
      }
      // When scoreOrder.compare gives zero or more for the container score against the inside
      // score, inside's picks replace the container; an absent or empty inside always leaves the
      // container.
      if (inside != null && inside.columnCount() != 0 
          && scoreOrder.compare(widestScore, inside.bestScore) >= 0 ) {
        this.best.addAll(inside.best);
        bestScore = addScores(bestScore, inside.bestScore);
      } else {
        this.best.add(widest);
        bestScore = addScores(bestScore, widestScore);
      }
    }
    if (right != null) {
      if (log.isDebugEnabled()) {
        log.debug("right=" + describe(right.columns));
      }
      this.right.solve(scoreOrder);
      this.best.addAll(this.right.best);
      this.bestScore = addScores(this.bestScore, this.right.bestScore);
      if (log.isDebugEnabled()) {
        log.debug("right.best=" + Arrays.toString(this.right.bestScore));
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("this.best=" + Arrays.toString(bestScore) + " " + describe(best));
      if (left != null) {
        log.debug("(left.best=)" + Arrays.toString(left.bestScore));
      }
      if (right != null) {
        log.debug("(right.best=)" + Arrays.toString(right.bestScore));
      }
      if (widestScore != null) {
        log.debug("(container.best=)" + Arrays.toString(widestScore));
      }
      if (inside != null) {
        log.debug("(inside.best=)" + Arrays.toString(inside.bestScore));
      }
    }
  }
  
  /**
   * Requires solve() first, since it reads the children's scores and widestScore. A child's best
   * is used when its score is valid; otherwise that child is collected again recursively.
   */
  final List<ResultTable> collectBest() {
    if (log.isDebugEnabled()) {
      log.debug("bestScore=" + Arrays.toString(bestScore));
    }
    result = new ArrayList<ResultTable>();
    // Collect each level in order: left, then widest or inside, then right.
    // A child whose score is invalid (bestScore[1] < 0) is collected recursively.
    if (widest != null) {
      if (left != null) {
        if (left.bestScore[1] >= 0) {
          result.addAll(left.best);
        } else {
          result.addAll(left.collectBest());
        }
      }
      // The container is kept only if its xpath is not the self path, its own score is valid, and
      // SequenceOrderer.isGreater ranks it above the inside score; this test does not use the
      // comparator given to solve().
      if (!XPath.SELF_PATH.equals(widest.xpath) && widestScore != null && widestScore[1] >= 0 
          && (inside == null || inside.columnCount() == 0 || SequenceOrderer.isGreater(widestScore, inside.bestScore))) {
        result.add(widest);
      } else if (inside != null) {
        if (inside.bestScore[1] >= 0) {
          result.addAll(inside.best);
        } else {
          result.addAll(inside.collectBest());
        }
      }
      if (right != null) {
        if (right.bestScore[1] >= 0) {
          result.addAll(right.best);
        } else {
          result.addAll(right.collectBest());
        }
      }
      return result;
    } else if (widest == null) {
      ColumnShape partialSet = ColumnShape.fromColumns(columns);
      List<ResultTable> partialBest = new ArrayList<ResultTable>();
      List<ResultTable> subList = new ArrayList<ResultTable>();
      // Without a container, only tables with a plain xpath and no empty column are reordered,
      // using the default SequenceOrderer.scoreOrder; the result can be empty, and the score
      // findBestOrder returns is not kept.
      for (ResultTable column: columns) {
        if (column.xpath.isPlain() && column.columnShape.countEmpty() == 0) {
          subList.add(column);
        }
      }
      if (subList.size() > 0) {
        this.orderer.findBestOrder(SequenceOrderer.scoreOrder, ColumnShape.fromColumns(subList), 
            null, new ArrayList<ResultTable>(), new ArrayList<ResultTable>(subList), 
            partialBest, this.sourceColumns, timeoutCheck);
        if (log.isDebugEnabled()) {
          log.debug("findBestPartialSet2=" + describe(partialBest));
        }
      }
      return partialBest;
    }
    return result;
  }

  /**
   * Number of tables this node holds, after any removal in split().
   */
  private int columnCount() {
    return columns.size();
  }

  /**
   * Formats the tables' index values as a sorted set, so duplicate indexes appear once; null input
   * gives null.
   */
  private static String describe(Collection<ResultTable> columns) {
    if (columns == null) {
      return null;
    }
    SortedSet<Integer> set = new TreeSet<Integer>();
    for (ResultTable column: columns) {
      set.add(column.index);
    }
    return set.toString();
  }

  /**
   * Prints only when debug logging is on: left and inside subtrees recurse, while the right chain
   * is followed by the loop itself instead of by recursion.
   */
  final void logTree() {
    ColumnPartitioner node = this;
    while (log.isDebugEnabled()) {
      log.debug("cols=" + node.columns.size()
        + " left=" + (node.left == null ? null : node.left.columnCount())
        + " inside=" + (node.inside == null ? null : node.inside.columnCount())
        + " right=" + (node.right == null ? null : node.right.columnCount()));
      log.debug("left:" + (node.left == null ? null : node.left.columnCount()));
      if (node.left != null) {
        node.left.logTree();
      }
      log.debug("inside:" + (node.inside == null ? null : node.inside.columnCount()));
      if (node.inside != null) {
        node.inside.logTree();
      }
      log.debug("right:" + (node.right == null ? null : node.right.columnCount()));
      if (node.right != null) {
        node = node.right;
      } else {
        break;
      }
    }
  }

  /**
   * Same traversal as logTree(), printing each node's chosen tables.
   */
  final void logBest() {
    ColumnPartitioner node = this;
    while (log.isDebugEnabled()) {
      log.debug("best1=" + describe(node.best));
      log.debug("left:" + (node.left == null ? null : node.left.columnCount()));
      if (node.left != null) {
        node.left.logBest();
      }
      log.debug("inside:" + (node.inside == null ? null : node.inside.columnCount()));
      if (node.inside != null) {
        node.inside.logBest();
      }
      log.debug("right:" + (node.right == null ? null : node.right.columnCount()));
      if (node.right != null) {
        node = node.right;
      } else {
        break;
      }
    }
  }
}
