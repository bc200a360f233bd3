/*
 * Turns styled columns into candidate result tables and prunes them. buildCandidates derives XPath
 * variants from each column's pseudo rule, evaluates each one against the nodes under rootPath and
 * attaches a ColumnShape looked up in the cell index. dedupe keeps one plain path per shape.
 * generate then adds tables for merged sibling paths, dedupes again, and drops tables covered by
 * plain text columns or holding a td step. Each pass edits the same candidate list in place, so
 * the order of the passes decides which tables survive.
 */
package app.dalrato;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.columns.ColumnShape;
import app.columns.StyledNode;
import groups.ResultTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import singleton.Instance;
import singleton.InstanceHolder;
import xmlutil.NodeMap;
import xpath.XPath;

/**
 * Builds candidate result tables from the pseudo rules of {@link StyledNode styled columns}
 * and their alternatives, then removes redundant candidates.
 * Use {@link #generate} to do the job.
 */
public class XPathGenerator {
    /**
     * Used only to report a failed row evaluation of an anchor-truncated path in buildCandidates.
     */
    private static final Logger log = LoggerFactory.getLogger(XPathGenerator.class);

    private final Instance engine = InstanceHolder.getInstance();

    private final String rootPath;
    private final List<Node> nodes;
    /**
     * Cell lookup handed to ColumnShape.fromTable whenever a candidate's shape is computed.
     */
    private final NodeMap<StyledNode> cellIndex;
    private final List<StyledNode> columns;


    /**
     * Private, so instances come only from generate, one per call.
     */
    private XPathGenerator(String rootPath, List<Node> nodes, NodeMap<StyledNode> cellIndex, List<StyledNode> columns) {
        this.rootPath = rootPath;
        this.nodes = nodes;
        this.cellIndex = cellIndex;
        this.columns = columns;
    }


    // removes candidates whose path contains a td element step
    private static void removeTdContainers(List<ResultTable> candidates) {
        // Decrementing idx after a removal keeps the loop on the candidate that slid into the
        // freed slot, and the break stops scanning that candidate's remaining steps.
        for (int idx = 0; idx < candidates.size(); idx++) {
            ResultTable candidate = candidates.get(idx);
            List<step.Step> steps = new ArrayList<step.Step>();
            // Only the steps that collectOptional puts into the list are checked for a td element.
            candidate.xpath.collectOptional(steps);
            for (step.Step step : steps) {
                if (step instanceof XPath.ElementStep && "td".equals(((XPath.ElementStep) step).getName())) {
                    candidates.remove(idx--);
                    break;
                }
            }
        }
    }

    /**
     * Removes a text-ending candidate with optional steps and a multi-range shape when the plain,
     * titled, text-ending candidates it encloses account for its rows.
     */
    private static void removeDuplicateRows(List<ResultTable> candidates) {
        for (int idx = 0; idx < candidates.size(); idx++) {
            ResultTable top = candidates.get(idx);
            XPath topX = top.xpath;
            // The inner loop subtracts each covering candidate's shape from a copy of this shape,
            // counting how many were found and their distinct titles.
            if (topX.last() instanceof XPath.TextStep && topX.hasOptional() && top.columnShape.hasMultipleRanges()) {
                ColumnShape shape = top.columnShape;
                Set<String> uniqText = new LinkedHashSet<String>();
                int foundTxt = 0, foundEmptyTxt = 0;
                for (int candidateIdx = 0; candidateIdx < candidates.size(); candidateIdx++) {
                    ResultTable candidate = candidates.get(candidateIdx);
                    if (candidate.title == null) continue;
                    // Untitled candidates are skipped, so only columns that received a title in
                    // buildCandidates can cover another.
                    if (top.columnShape.encloses(candidate.columnShape) && candidate.xpath.isPlain()) {
                        if (candidate.xpath.last() instanceof XPath.TextStep) {
                            shape = shape.subtract(candidate.columnShape);
                            uniqText.add(candidate.title);
                            foundTxt++;
                            // foundEmptyTxt counts covering candidates whose shape has no empty
                            // cell.
                            if (candidate.columnShape.countEmpty() == 0) foundEmptyTxt++;
                        }
                    }
                }
                // If no covering candidate is found, both counters stay 0 but the shape still has
                // multiple ranges, so the candidate stays. Otherwise removal needs one contiguous
                // remainder plus one of two cases: a single covering candidate with one title, or
                // every covering candidate free of empty cells with a remainder that is empty or
                // has no empty cells.
                if (!shape.hasMultipleRanges() && ((uniqText.size() == 1 && foundTxt == 1) || (foundTxt == foundEmptyTxt && (shape.totalSpan() == 0 || shape.countEmpty() == 0)))) {
                    candidates.remove(idx--);
                }

            }
        }
    }

    /**
     * Builds candidate tables from the columns' pseudo rules, their alternatives
     * and positioned text steps, computes their shapes and replaces paths ending
     * below an "a" element by the "a" path when both give the same shape.
     * @return list of ResultTable's
     */
    private List<ResultTable> buildCandidates() {
        List<StyledNode> styledColumns = this.columns;
        final Map<XPath, StyledNode> candidatePaths      = new LinkedHashMap<XPath, StyledNode>();
        final Map<XPath, String>     candidateTextHeader = new LinkedHashMap<XPath, String>();
        List<ResultTable> candidates = new ArrayList<ResultTable>(); // main output

        // collect candidate paths from each column's pseudo rule and its alternatives
        for (StyledNode column : styledColumns) {
            // A column without a pseudo rule is treated as the SELF path. Since that path never
            // equals the null rule, its table later goes through setRows.
            XPath pseudorule = (column.pseudoRule != null) ? column.pseudoRule : XPath.of(XPath.SELF);
            if (!column.hasPosition()) continue;

            // position is the index of the current step in the pseudo rule, used to replace
            // exactly that step in each variant.
            int position = 0;
            List<XPath> subPaths = new ArrayList();

            subPaths.add(pseudorule);
            for (step.Step node : pseudorule.steps) {
                if (node instanceof XPath.Alternatives) {
                    XPath.Alternatives xPathAlt = (XPath.Alternatives) node;
                    for (XPath xPath : xPathAlt.paths) {
                        // try the alternative without a leading SELF step
                        XPath subPath = xPath;
                        // For example, with steps [div, (SELF/a | b), text()], the alternative
                        // SELF/a gives the variant [div, a, text()] and b gives [div, b, text()].
                        if (xPath.first().equals(XPath.SELF)) {
                            subPath = xPath.slice(1,xPath.steps.size());
                        }
                        subPaths.add(pseudorule.replace(position,1,subPath.steps.toArray(new step.Step[subPath.steps.size()])));
                    }
                }
                // Positioned-step alternatives are tried only for columns with more than one child
                // node, and only when the step offers one or two alternatives.
                if (column.childNodes != null && column.childNodes.size() > 1) {
                    if (node instanceof XPath.PositionedStep
                            && ((XPath.PositionedStep) node).getAlternatives().size() > 0
                            && ((XPath.PositionedStep) node).getAlternatives().size() < 3
                            ) {
                        for (step.Step alt : ((XPath.PositionedStep) node).getAlternatives() )
                            subPaths.add(pseudorule.replace(position, 1, alt));
                    }
                }
                position++;
            }

            for (XPath path:subPaths) {
                String candidateText = null;
                if (path.last() instanceof XPath.TextStep) {
                    XPath.TextStep txt = (XPath.TextStep) path.last();
                    // The four branches share one rewrite: swap the text step for a
                    // text-at-position step and keep its text as header. It is skipped only when
                    // childNodes is non-empty and either the text is null or childNodes.size() >=
                    // nodes.size() - 1. For example, 10 nodes, 9 child nodes and text "Total" keep
                    // the original step.
                    if (txt.getPos() >= 0) {
                        if (txt.getText()!=null && column.childNodes==null  ) {
                            candidateText = txt.getText();
                            path = path.replace(path.steps.size() - 1, 1, XPath.textAt(txt.getPos())); // replace the text step by its position
                        }
                        else if (txt.getText()!=null && column.childNodes != null && column.childNodes.size() < nodes.size()-1 ){
                            candidateText = txt.getText();
                            path = path.replace(path.steps.size() - 1, 1, XPath.textAt(txt.getPos()));
                        }
                        else if (column.childNodes != null && column.childNodes.size() == 0 ){
                            candidateText = txt.getText();
                            path = path.replace(path.steps.size() - 1, 1, XPath.textAt(txt.getPos()));
                        }
                        else if (column.childNodes == null) {
                            candidateText = txt.getText();
                            path = path.replace(path.steps.size() - 1, 1, XPath.textAt(txt.getPos()));
                        }
                    }
                }
                // The first column to produce a path owns it. A later duplicate blanks the header
                // to "" unless both texts are non-null and equal.
                if (candidatePaths.containsKey(path)) {
                    String existingText = candidateTextHeader.get(path);
                    if (candidateText == null || existingText == null || !candidateText.equals(existingText)) //keep text if value is same
                        candidateTextHeader.put(path, "");
                    continue;
                }
                // The unchanged pseudo rule with no header text gets no entry, so its header
                // lookup later yields null.
                if (candidateText != null || !path.equals(pseudorule))
                    candidateTextHeader.put(path, candidateText);
                candidatePaths.put(path, column);
            }
        }

        // build a table for every candidate path
        for (Map.Entry<XPath, StyledNode> entry : candidatePaths.entrySet()) {
            XPath xPath =entry.getKey();
            StyledNode column = entry.getValue();
            String candidateText = candidateTextHeader.get(xPath);
            ResultTable candidate = new ResultTable(xPath);
            // setRowsWith, which also receives the column, is used only for an unmodified pseudo
            // rule with no optional steps and no header entry. Every variant is evaluated by
            // setRows.
            if (candidate.xpath.hasOptional() || candidateText!=null || !candidate.xpath.equals(column.pseudoRule)) {
                candidate.setRows(rootPath, nodes);
            } else {
                candidate.setRowsWith(rootPath, nodes, column);
            }

            if (candidate.isEmpty()) continue;

            candidates.add(candidate);

            // With no header, the title comes from the text step's own text. A header becomes the
            // title only if it is non-empty and more than one row is non-empty, so a blanked ""
            // header gives no title.
            if (candidateText == null && candidate.xpath.last() instanceof XPath.TextStep && ((XPath.TextStep) candidate.xpath.last()).getText() != null  ) {
                candidate.title = ((XPath.TextStep) candidate.xpath.last()).getText();
            } else if (candidateText  != null && candidateText.length() > 0 && candidate.countNonEmptyRows() > 1)
                candidate.title = candidateText;
        }

        // compute the shape of every candidate
        computeShapes(candidates, cellIndex);


        for (int idx = 0; idx < candidates.size(); idx++) {
            ResultTable candidate = candidates.get(idx);
            // idx-- keeps the scan aligned after each removal.
            if (candidate.columnShape.isEmpty())    // drop candidates with an empty shape
                candidates.remove(idx--);
        }



        // Iterates a copy because matching candidates are removed and anchor tables appended, and
        // the appended tables are not revisited.
        for (ResultTable candidate : new ArrayList<ResultTable>(candidates)) {
            if (candidate.xpath.hasAlternatives()) continue;
            if (!candidate.xpath.endsWith(XPath.textAt(1))) continue;
            XPath path = candidate.xpath;
            int anchorIndex = -1;
            for (int j = path.steps.size() - 1; j >= 0; j--) {
                if (path.steps.get(j) instanceof XPath.ElementStep && ((XPath.ElementStep) path.steps.get(j)).getName().equals("a")) {
                    anchorIndex = j;
                    break;
                }
            }
            // Skips paths with no "a" element step and paths whose last step is already that "a"
            // step.
            if (anchorIndex < 0 || anchorIndex == path.steps.size() - 1) continue;
            XPath slicePath = candidate.xpath.slice(0, anchorIndex + 1);
            ResultTable regularTable = new ResultTable(slicePath);
            try {
                regularTable.setRows(rootPath, this.nodes);
            } catch (Exception ex) {
                log.error("wrong xpath format ", ex);
                continue;
            }
            regularTable.columnShape = ColumnShape.fromTable(regularTable, cellIndex);
            // The truncated path replaces the candidate only when it yields exactly the same
            // shape. Note that the original text-ending candidate is not removed here.
            if (!candidate.columnShape.equals(regularTable.columnShape)) continue;
            // Any candidate already holding the truncated path is removed first, so the appended
            // table is its only copy.
            for (int j = 0; j < candidates.size(); j++) {
                if (candidates.get(j).xpath.equals(regularTable.xpath)) {
                    candidates.remove(j--); // drop candidates with the same path
                }
            }
            candidates.add(regularTable); // add regular candidate
        }

        return candidates;
    }

    /**
     * Keeps one plain candidate per shape, removing the loser from the list. It then removes
     * non-plain candidates that share a shape with a kept plain one when that shape has at most
     * one non-empty cell. Returns this, which the callers ignore.
     */
    private XPathGenerator dedupe(List<ResultTable> candidates) {
        ColumnShape shape = null;
        LinkedHashMap<ColumnShape, ResultTable> candidateByShape = new LinkedHashMap<ColumnShape, ResultTable>();

        List<ResultTable> dupsPlainCandidates = new ArrayList<ResultTable>();


        for (ResultTable candidate : new ArrayList<ResultTable>(candidates)) {
            if (!candidate.xpath.isPlain()) {
                dupsPlainCandidates.add(candidate);
                continue;
            }
            if (candidate.xpath.isPlain()) {
                shape = candidate.columnShape;
            } else {
                continue;
            }

            ResultTable prevCandidate = candidateByShape.get(shape);
            ResultTable processed = candidate;
            if (prevCandidate != null) {
                // A path ending in an "a" element wins over one that does not. Between two of the
                // same kind, the one with more steps wins. For example, a 3-step prev and a 5-step
                // candidate keep the candidate. On equal lengths, the earlier one wins if both end
                // in "a", otherwise the later one.
                if (prevCandidate.xpath.endsWithElement("a") && !candidate.xpath.endsWithElement("a")) processed = prevCandidate;
                else if (candidate.xpath.endsWithElement("a") && !prevCandidate.xpath.endsWithElement("a")) processed = candidate;
                else if (prevCandidate.xpath.endsWithElement("a") && candidate.xpath.endsWithElement("a")){
                    if ( prevCandidate.xpath.steps.size() < candidate.xpath.steps.size()) {
                        processed = candidate;
                    } else {
                        processed = prevCandidate;
                    }
                }
                else if (!prevCandidate.xpath.endsWithElement("a") && !candidate.xpath.endsWithElement("a")){
                    if ( prevCandidate.xpath.steps.size() > candidate.xpath.steps.size()) {
                        processed = prevCandidate;
                    } else {
                        processed = candidate;
                    }
                }
                processed = processed == null ? prevCandidate : processed;
                if (processed != prevCandidate) {
                    candidates.remove(prevCandidate);
                } else if (processed != candidate) {
                    candidates.remove(candidate);
                }
            }
            candidateByShape.put(shape, processed);

        }
        // Runs after the plain pass, so it compares against the winners only.
        for (ResultTable candidate : dupsPlainCandidates) {
            shape = candidate.columnShape;

            ResultTable prevCandidate = candidateByShape.get(shape);
            if (prevCandidate != null && shape.countNonEmpty() <= 1) candidates.remove(candidate);
        }

        return this;
    }

    private static void computeShapes(
            List<ResultTable> outputCandidates
            , NodeMap<StyledNode> cellsMap
    ) {
        // Overwrites each candidate's columnShape. Callers rely on this before checking isEmpty or
        // comparing shapes.
        for (ResultTable candidate : new ArrayList<ResultTable>(outputCandidates)) {
            candidate.columnShape = ColumnShape.fromTable(candidate, cellsMap);
        }
    }

    /**
     * API method: given a set of {@link StyledNode styled cells}, produces a list of result tables.
     * All necessary intermediate computations are carried out by a temporary {@link XPathGenerator}.
     *
     * @param rootPath string path to root node
     * @param nodes    DOM nodes
     * @param nodeMap  lookup NodeMap for the table shapes
     * @param inputs   list of styledCells to start with
     * @return list of {@link ResultTable}
     */
    public static List<ResultTable> generate(
            String rootPath
            , List<Node> nodes
            , NodeMap<StyledNode> nodeMap
            , List<StyledNode> inputs
    ) {
        // The order is build, dedupe, sibling merge, dedupe again, removeDuplicateRows,
        // removeTdContainers. Each later pass sees the earlier removals.
        XPathGenerator worker = new XPathGenerator(rootPath, nodes, nodeMap, inputs);
        List<ResultTable> candidates = worker.buildCandidates();
        worker.dedupe(candidates);
        Set<XPath> existingXPaths = new LinkedHashSet<XPath>();
        // mergedTiles is the same list object as candidates, so the additions and removals below
        // appear in the returned list.
        List<ResultTable> mergedTiles = candidates;
        for (ResultTable rt : mergedTiles) existingXPaths.add(rt.xpath);
        // Paths returned by mergeSiblings that are already present are skipped. Only new paths
        // with at least one row are evaluated and added with a shape.
        Set<XPath> xPaths = XPath.mergeSiblings(existingXPaths);
        for (XPath xPath : xPaths){
            if (existingXPaths.contains(xPath)) continue;
            ResultTable rt = new ResultTable(xPath);
            rt.setRows(worker.rootPath, worker.nodes);
            if (rt.isEmpty())
                continue;

            rt.columnShape = ColumnShape.fromTable(rt, worker.cellIndex);
            mergedTiles.add(rt);
        }
        if (!mergedTiles.isEmpty()){
            ResultTable rt = mergedTiles.get(0);
            // Moving a leading SELF table to the end means the second dedupe meets it last among
            // same-shape plain candidates.
            if (XPath.SELF_PATH.equals(rt.xpath)){
                mergedTiles.add(mergedTiles.remove(0)); // move /self to end of the list
            }
        }
        worker.dedupe(mergedTiles);
        removeDuplicateRows(mergedTiles);
        removeTdContainers(mergedTiles);
        // Returns the list that all the passes above edited in place.
        return candidates;
    }

}
