/*
 * Walks one column's DOM element and turns what it finds into AutoResultField entries in results.
 * detectElement recurses depth-first and records each visited element in a NodeTrail, so the XPath
 * of the current position relative to the root is always available. It adds one link field for
 * followable anchors and an image field per img. After a visible element's children are done, it
 * runs the date, time, currency and number detectors on that element. Matches that overlap earlier
 * ones on the same node are dropped, and once a detection covers the whole column the walk stops.
 */
package detection;

import com.google.common.collect.ImmutableSet;
import com.syvifen.builder.autoextract.data.AutoResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.scraper.data.DataType.Type;

import xpath.NodeTrail;
import app.scraper.LazyImageAttributes;
import dormerel.HtmlTextExtractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class FieldDetector {
    public static final Pattern NON_WHITESPACE = Pattern.compile("\\S");
    /**
     * addField gives column names that start with digits or an underscore a col_ prefix.
     */
    private static final Pattern LEADING_DIGITS = Pattern.compile("^(\\d+|_)");
    private int columnId;
    private String headerText;
    private int headerOffset;
    public String property;
    public Element root;
    private NodeTrail trail;
    public List<AutoResultField> results = new ArrayList<AutoResultField>();
    private DateDetector dateDetector;
    private CurrencyDetector currencyDetector;
    private NumberPropertyDetector numberDetector;
    /**
     * Holds every accepted detection. It is used both to reject overlapping matches and to answer
     * hasEntireColumn.
     */
    private List<DetectedProperty> detected = new ArrayList<>();
    /**
     * Becomes true when an anchor's text length equals the length of the whole column's text, and
     * then stays true.
     */
    public boolean entireColumn;
    /**
     * Limits the URL field to one per detector, however many anchors the column holds.
     */
    private boolean linkAdded;
    /**
     * Text of the whole root, compared with an anchor's text to see whether the link spans the
     * column.
     */
    public String fullText;
    private RegexPropertyDetector timeDetector;

    /**
     * Creates a field detector for a node in the DOM based on the root node that will be inspected.
     */
    public FieldDetector(int columnId, String property, String headerText, int headerOffset, Element dom,
            WebQueryUncompiledConfiguration.DateLocaleFormat format) {

        this.headerOffset = headerOffset;
        this.currencyDetector = new CurrencyDetector(dom);
        this.numberDetector = new NumberPropertyDetector(dom);
        this.dateDetector = new DateDetector(dom, format);
        this.timeDetector = new RegexPropertyDetector(dom);
        // Matches times such as 10:30 pm or 9:05.30 AM. They are reported as STRING, with this
        // regex as the format.
        this.timeDetector
                .setPatterns(ImmutableSet.of("\\d{1,2}:\\d{1,2}(?:\\.\\d{1,2})?\\s*[aApP][mM]"));

        this.columnId = columnId;
        // An empty property name becomes no_title, which then prefixes every column name generated
        // here.
        this.property = property.isEmpty() ? "no_title" : property;
        this.headerText = headerText;
        this.root = dom;
        this.trail = new NodeTrail(root);

        this.fullText = HtmlTextExtractor.getText(root);
    }

    /**
     * Looks for multiple properties in the supplied element and its child elements.
     */
    public void detectElement(Element node) {
        String name = node.getLocalName();

        // Swallow up the link if it's an anchor
        String href;
        // An anchor counts as a link only when rel is not nofollow and its trimmed, lower-cased
        // href is non-empty, not a fragment and not javascript:. The assignments inside the
        // condition keep the normalised href for the later checks.
        if ("a".equals(name) && !"nofollow".equals(node.getAttribute("rel"))
                && (href = node.getAttribute("href")) != null && !href.isEmpty()
                && !(href = href.trim().toLowerCase()).startsWith("#")
                && !href.startsWith("javascript:")) {
            if (!linkAdded) {
                // The XPath .//a selects any anchor in the column, so one field covers them all.
                addField(null, ".//a", Type.URL, property + "_link", null, null, null);
                linkAdded = true;
            }
            // Example: with column text of 12 characters and anchor text of 12, the anchor is
            // treated as spanning the whole column.
            entireColumn = entireColumn
                    || fullText.length() == HtmlTextExtractor.getText(node).length();
        }

        // Swallow up the image if it's an image
        if ("img".equals(name)) {
            // buildXPath returns null unless the image or one of its ancestors, up to the root,
            // carries a lazy-loading source attribute.
            addField(buildXPath(node, trail), trail.toXPath(), Type.IMAGE, property + "_image", null, null,
                    null);
        }

        // A detection spanning the whole column makes further fields redundant, so recursion and
        // detection stop here.
        if (hasEntireColumn()) {
            return;
        }

        // Recurse into the child elements
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Ignore text elements
            if (children.item(i).getNodeType() != Node.TEXT_NODE) {
                Element el = (Element) children.item(i);

                // Add the child to the trail while it is inspected
                NodeTrail.TrailEntry parentEntry = trail.stack.peek();
                // The child's entry records its position among its siblings and is attached to the
                // parent entry. This makes trail.toXPath describe the path to the child while it
                // is being inspected.
                NodeTrail.TrailEntry childEntry = new NodeTrail.TrailEntry(el,
                        NodeTrail.position(parentEntry, el));
                parentEntry.children.add(childEntry);
                trail.stack.push(childEntry);
                detectElement(el);
                // Popping after the recursive call restores the parent as the current trail
                // position.
                trail.pop();
            }
        }

        // Finally look in the whole node
        if (!hasEntireColumn() && !HtmlTextExtractor.isInvisible(node)) {
            detectProperties(node, this.dateDetector, Type.DATE, "datetime");
            if (hasEntireColumn()) {
                return;
            }
            detectProperties(node, this.timeDetector, Type.STRING, "time");
            if (hasEntireColumn()) {
                return;
            }
            detectProperties(node, this.currencyDetector, Type.CURRENCY, "currency");
            if (hasEntireColumn()) {
                return;
            }
            detectProperties(node, this.numberDetector, Type.DOUBLE, "number");
        }
    }

    /**
     * Returns whether at least one new match from this detector was recorded. Each match is
     * compared against earlier detections stored for the same node and is skipped if any of their
     * selection ranges touch or overlap.
     */
    private boolean detectProperties(Node node, RegexPropertyDetector detector, Type type,
            String columnSuffix) {
        boolean newFound = false;
        List<DetectedProperty> matches;
        if ((matches = detector.findMatches(node)).size() == 0) {
            return false;
        }
        for (DetectedProperty detectedProperty : matches) {
            String trailInside = trail.toXPath();
            // With the TEXT locale, dates are kept as plain strings, so addField receives the
            // regex rather than the format name.
            if (detector instanceof DateDetector
                    && ((DateDetector) detector).format == WebQueryUncompiledConfiguration.DateLocaleFormat.TEXT) {
                type = Type.STRING;
            }

            boolean inDetected = false;
            for (DetectedProperty currentProperty : detected) {
                // Ignore if an overlapping match on this node was already detected
                if (currentProperty.node.equals(node)) {
                    for (Selection m1 : currentProperty.selections) {
                        for (Selection m2 : detectedProperty.selections) {
                            // Ranges run from before to before plus the selected length, inclusive
                            // at both ends. Example: a match at 0..5 and one at 5..8 overlap,
                            // since 0 <= 8 and 5 >= 5.
                            if (m1.getBefore().length() <= m2.getBefore().length()
                                    + m2.getSelectedHTML().length()
                                    && m1.getBefore().length() + m1.getSelectedHTML().length() >= m2
                                            .getBefore().length()) {
                                // ignore property
                                inDetected = true;
                                // The break leaves only the innermost loop. The outer loops keep
                                // scanning, but inDetected is already set.
                                break;
                            }
                        }
                    }
                }
            }
            if (inDetected) {
                continue;
            }
            detected.add(detectedProperty);

            if (detectedProperty instanceof NumberPropertyDetector.DetectedNumberProperty) {
                // A trail of . means the match is on the root itself, so no within-column path is
                // passed.
                String path = trailInside.equals(".") ? null : trailInside;
                // Number matches also pass the locale that was inferred from their decimal
                // separator.
                addField(
                        null,
                        path,
                        type,
                        property + "_" + columnSuffix,
                        detectedProperty.format,
                        ((NumberPropertyDetector.DetectedNumberProperty) detectedProperty).locale,
                        detectedProperty.selections);
            } else {
                String path = trailInside.equals(".") ? null : trailInside;
                // STRING results, meaning time matches and TEXT dates, carry the regex. All other
                // types carry the format name.
                addField(null, path, type, property + "_" + columnSuffix, (type == Type.STRING) ? detectedProperty.regex : detectedProperty.format , null, detectedProperty.selections);
            }

            newFound = true;
        }
        return newFound;
    }

    /**
     * True once any recorded detection spans the entire column. The anchor-based entireColumn
     * field is not consulted here.
     */
    public boolean hasEntireColumn() {
        for (DetectedProperty detected : detected) {
            if (detected.entireColumn) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the root-to-current path in a fresh trail. It then walks up from the image toward
     * the root's parent, popping one trail entry per level. It returns the XPath at the first
     * element that carries a lazy-image source attribute.
     */
    private String buildXPath(Element node, NodeTrail nodeTrail) {
        NodeTrail intersection = new NodeTrail();
        intersection.root = nodeTrail.root;
        // The last stack entry is the root entry. The descending iterator then follows the stack
        // from the root toward the current element.
        intersection.stack.push(NodeTrail.TrailEntry.copyOf(nodeTrail.stack.peekLast()));

        for (Iterator<NodeTrail.TrailEntry> i = nodeTrail.stack.descendingIterator(); i.hasNext();) {
            NodeTrail.TrailEntry entryFromRoot = i.next();
            // The root entry is already on the intersection stack, so it is skipped.
            if (!entryFromRoot.element.equals(nodeTrail.root)) {
                NodeTrail.TrailEntry found = null;
                // If several children hold the same element, the last match wins.
                for (NodeTrail.TrailEntry entryThisTree : intersection.stack.peek().children) {
                    if (entryThisTree.element.equals(entryFromRoot.element)) {
                        found = entryThisTree;
                    }
                }
                intersection.stack.push(found);
            }
        }

        Node parentNode = node;
        // isEqualNode compares node content rather than identity. The loop ends at the first
        // ancestor that equals the root's parent.
        while (!parentNode.isEqualNode(root.getParentNode())) {
            for (String attributeName : LazyImageAttributes.lazySrcAttributes) {
                String value = ((Element) parentNode).getAttribute(attributeName);
                if (!value.equals("")) {
                    return intersection.toXPath();
                }
            }
            intersection.pop();
            parentNode = parentNode.getParentNode();
        }
        return null;
    }

    public void addField(String lazyImageXPath, String xpathWithinColumn, Type type,
            String columnName, String format, Locale locale, List<Selection> selections) {

        // Example: 3d_link becomes col_3d_link.
        if (LEADING_DIGITS.matcher(columnName).find()) {
            columnName = "col_" + columnName;
        }

        // The other AutoResultField arguments are fixed values here. Only the column data, paths,
        // name, type, format, locale and selections vary from call to call.
        results
                .add(new AutoResultField(columnId, headerText, headerOffset, lazyImageXPath,
                        xpathWithinColumn, columnName, type.toString(), format, null, locale,
                        false, selections, null, false, null));
    }
}
