package app.table;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import xpath.XPathCompiler;

/**
 * TableNormalizer expands the colspans and rowspans of an HTML table into hidden copies
 * of the spanning cells, so that every row holds one cell per column.
 */
@SuppressWarnings({"PMD.NPathComplexity", "PMD.CyclomaticComplexity", "PMD.AvoidCatchingGenericException"})
@EqualsAndHashCode
@ToString
public class TableNormalizer {

    private static final XPathCompiler XPATH = new XPathCompiler();

    private Element tableElement = null;

    private Map<String, AtomicInteger> tableHeaders;

    private boolean changed;

    public TableNormalizer(final Element tableElement) {
        this.tableElement = tableElement;
        tableHeaders = new HashMap<>();
    }

    /**
     * Normalize table with rowspans and colspans for table element.
     * Call this method to start processing table for current instantiated table element.
     */
    @SneakyThrows
    public final Element normalize() {
        // Colspans
        final NodeList colspans = XPathCompiler.selectNodes(
                XPATH.compile("./*[self::thead or self::tbody]/tr/*[self::td or self::th][@colspan]"),
                tableElement
        );

        // Colspans are expanded first so that the rowspan pass below counts the hidden copies when
        // it numbers columns.
        for (int i = 0; i < colspans.getLength(); i++) {
            expandColspan((Element) colspans.item(i));
        }

        // Rows
        final NodeList rows = XPathCompiler.selectNodes(
                XPATH.compile("./*[self::thead or self::tbody]/tr"),
                tableElement
        );

        // Expand rowspans column by column.
        // Keep looping until we cannot find a column.
        boolean foundColumn = true;

        // XPath positions start at 1. The pass ends at the first column number that no row
        // reaches.
        for (int column = 1; foundColumn; column++) {
            foundColumn = false;

            // Process every row (one at a time -- expanding contents with rowspans).
            for (int i = 0; i < rows.getLength(); i++) {
                // Rowspans
                final Element row = (Element) rows.item(i);
                // Rows are visited top to bottom, so copies inserted into lower rows are met again
                // in this pass. They carry no rowspan and are skipped, but they shift later cells
                // one column right.
                final Node rowspans = XPathCompiler.selectNode(
                        XPATH.compile("./*[self::td or self::th][" + column + "]"),
                        row
                );

                if (rowspans != null) {
                    foundColumn = true;
                    expandRowspan((Element) rowspans);
                }
            }
        }

        return tableElement;
    }

    /**
     * Inserts new table cells until colspan is reached
     *
     * @param element cell carrying the colspan attribute
     */
    private void expandColspan(final Element element) {
        final String cspan = element.getAttribute("colspan");

        // DOM returns an empty string for a missing attribute. Blank or non-numeric colspans are
        // left unchanged.
        if (cspan == null || cspan.isEmpty()) {
            // TODO: Log non colspan element
            return;
        }

        final int span;

        try {
            span = Integer.parseInt(cspan);
        } catch (final NumberFormatException e) {
            // TODO: Log nan colspan errror
            return;
        }

        // A colspan of 0 or 1 adds nothing.
        if (span <= 1) {
            return;
        }

        final Element row = (Element) element.getParentNode();
        Element current = element;

        // Adds span - 1 copies, each right after the previous one, so colspan=3 gives the cell
        // followed by two hidden copies.
        for (Integer i = 1; i < span; i++) {
            changed = true;

            final Element dummy = cloneWithoutAttributes(current, "colspan");

            // Handle rowspan

            if (dummy.hasAttribute("rowspan")) {
                // The rowspan is renamed so the hidden copy does not span rows, yet the rowspan
                // pass still reads _rowspan and expands the copy down the same rows.
                dummy.setAttribute("_rowspan", dummy.getAttribute("rowspan"));
                dummy.removeAttribute("rowspan");
            }

            if (current.getNextSibling() != null) {
                row.insertBefore(dummy, current.getNextSibling());
            } else {
                row.appendChild(dummy);
            }

            current = dummy;
        }
    }

    /**
     * Insert cell in row, just before an element located in the next row,
     * located at the same position in the sequence of cells, as the original cell.
     *
     * @param element cell carrying the rowspan attribute
     */
    @SneakyThrows
    private void expandRowspan(final Element element) {
        String rspan = element.getAttribute("rowspan");

        // The _rowspan left by expandColspan is read once and removed, so it does not reach the
        // output.
        if (rspan.isEmpty()) {
            rspan = element.getAttribute("_rowspan");
            element.removeAttribute("_rowspan");
        }

        if (rspan.isEmpty()) {
            // TODO: Log non rowspan element
            return;
        }

        final int span;

        try {
            span = Integer.parseInt(rspan);
        } catch (final NumberFormatException e) {
            // TODO: Log nan rowspan errror
            return;
        }

        if (span <= 1) {
            return;
        }

        // Index start from one
        final int column = XPathCompiler.evaluateNumber(XPATH.compile("count(./preceding-sibling::*[self::th or self::td])"), element).intValue() + 1;
        // The column is the 1-based cell position within the row. The row is the 1-based position
        // of the tr within its thead or tbody, and the lookups below stay inside that section.
        final int row = XPathCompiler.evaluateNumber(XPATH.compile("count(./preceding-sibling::tr)"), element.getParentNode()).intValue() + 1;

        // Example: rowspan=3 in row 2 puts copies at the same column in rows 3 and 4, and rows
        // past the end of the section are skipped. The original keeps its rowspan.
        for (int i = 1; i < span; i++) {
            final Element nextRow;
            if ((nextRow = (Element) XPathCompiler.selectNode(XPATH.compile("./tr[" + (row + i) + "]"), element.getParentNode().getParentNode())) == null) {
                continue;
            }

            final Element existing = (Element) XPathCompiler.selectNode(XPATH.compile("./*[self::th or self::td][" + column + "]"), nextRow);

            changed = true;

            // Insert
            final Element clone = cloneWithoutAttributes(element, "rowspan", "colspan", "_rowspan");

            // The copy takes the position of the cell currently there and pushes it right, or it
            // is appended to a shorter row. With rowspan, colspan and _rowspan stripped, the copy
            // is never expanded again.
            if (existing != null) {
                nextRow.insertBefore(clone, existing);
            } else {
                nextRow.appendChild(clone);
            }
        }
    }

    // This is a deep copy, so cell content is duplicated. Any existing style is replaced by
    // display: none.
    private static Element cloneWithoutAttributes(final Element element, final String... attributes) {
        final Element clone = (Element) element.cloneNode(true);
        clone.setAttribute("style", "display: none;"); // TODO: externalize style
        clone.setAttribute("io-table-normalizer", ""); // TODO: externalize, attr, maybe non need?

        // Remove attributes
        for (final String attribute : attributes) {
            clone.removeAttribute(attribute);
        }

        return clone;
    }

}
