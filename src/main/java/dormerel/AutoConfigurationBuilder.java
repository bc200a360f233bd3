/*
 * Builds an AutoDataContainerConfiguration for a table-like block inside one DOM element: which
 * row to sample, one or more result fields per data column with their property names, header text
 * and header occurrence, and a shared date locale. buildConfiguration evaluates the row XPath
 * against the element and lets findDataColumnNodes pick the fullest row. collectResultFields then
 * runs addColumnFields once per cell of that row, in order, so each column's names are
 * de-duplicated by uniquePropertyName against the fields of earlier columns. Field type detection
 * for each column is delegated to FieldDetector. The container XPath, element and date locale
 * format are fixed at construction and read by every call.
 */
package dormerel;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.AutoResultField;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.scraper.data.DataType;

import xpath.XPathCompiler;
import xpath.XPathException;
import detection.FieldDetector;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathExpression;

import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AutoConfigurationBuilder
{
    private static final XPathCompiler xpathHelper = new XPathCompiler();
    private String containerXPath;
    private Element element;
    private WebQueryUncompiledConfiguration.DateLocaleFormat dateLocaleFormat;

    public AutoConfigurationBuilder(String containerXPath, Element element,
                                    WebQueryUncompiledConfiguration.DateLocaleFormat dateLocaleFormat)
    {
        this.containerXPath = containerXPath;
        this.element = element;
        this.dateLocaleFormat = dateLocaleFormat;
    }

    /**
     * Lombok's SneakyThrows lets an XPathException from compiling or evaluating the given
     * expressions escape unchecked, without a throws clause.
     */
    @SneakyThrows(XPathException.class)
    public final AutoDataContainerConfiguration buildConfiguration(String headerRowXPath,
                                                                   String dataRowXPath,
                                                                   String dataColumnXPath)
    {
        AutoDataContainerConfiguration autoconfiguration =
                new AutoDataContainerConfiguration();
        XPathExpression dataRowExpression = xpathHelper
                .compile(dataRowXPath);
        // The data columns come from a single sample row chosen by findDataColumnNodes, so the
        // field list reflects that row's cells only.
        NodeList dataColumns =
                findDataColumnNodes(dataColumnXPath,
                        XPathCompiler.evaluateNodes(dataRowExpression, this.element));
        List  resultFields;
        // With a null header row XPath, collectResultFields gets no header cells, so every column
        // falls back to a column_N property and no header row XPath is stored.
        if (headerRowXPath!=null) {
            NodeList headerColumns = XPathCompiler.evaluateNodes(xpathHelper.compile(headerRowXPath),
                            this.element);
            autoconfiguration.setHeaderRowXPath(headerRowXPath);
            resultFields = collectResultFields(dataColumns, headerColumns);
        } else {
            resultFields = collectResultFields(dataColumns, null);
        }
        // a single common locale is kept; mixed locales fall back to English
        Locale dateLocale = null;
        // Fields without a locale are skipped, so if none carries one the configuration's locale
        // stays null; the loop stops at the first conflict because the English fallback cannot
        // change after that.
        Iterator iterator = resultFields.iterator();
        while (iterator.hasNext()) {
            AutoResultField resultField ;
            if ( (resultField = (AutoResultField)iterator.next()).getLocale() != null) {
                if ( dateLocale == null) {
                    dateLocale = resultField.getLocale();
                } else if ( !dateLocale.equals(resultField.getLocale())) {
                    dateLocale = Locale.ENGLISH;
                    break;
                }
            }
        }
        autoconfiguration.setLocale(dateLocale);
        autoconfiguration.setDataRowXPath(dataRowXPath);
        autoconfiguration.setDataColumnXPath(dataColumnXPath);
        autoconfiguration.setResultFields(resultFields);
        // Only the container XPath given at construction is recorded, as a one-element list.
        List containerXPaths = Arrays.asList(new String[]{ containerXPath});
        autoconfiguration.setContainerXPaths(containerXPaths);
        return autoconfiguration;
    }

    /**
     * Header and data cells are paired by position only: column i takes the i-th header node,
     * whatever its text or span.
     */
    private List<AutoResultField> collectResultFields(NodeList domColumns, NodeList headColumns)
    {
        List   resultFields = new ArrayList();
        for (int columnIndex= 0; columnIndex < domColumns.getLength(); ++columnIndex) {
            addColumnFields(domColumns, headColumns, resultFields, columnIndex);
        }
        return resultFields;
    }

    @SneakyThrows(XPathException.class)
    private void addColumnFields(NodeList domColumns,
                                 NodeList headColumns, List<AutoResultField> resultFields,
                                 int columnIndex)
    {
        // NodeList.item returns null past the end, so a header row shorter than the data row
        // leaves the later columns untitled.
        Element headColumn = null;
        if (headColumns != null) {
            headColumn = (Element)headColumns.item(columnIndex);
        }
        Node columnNode =  domColumns.item(columnIndex);
        String columnTitle = null,columnProperty = null   ;
        if (headColumn != null) {
            String normalizedText;
            // The raw trimmed textContent becomes the display title, and an all-whitespace header
            // gives no title.
            if ((columnTitle  =
                    headColumn.getTextContent().trim()).isEmpty()) {
                columnTitle = null;
            }
            // The property name is derived from visible text only, since getText skips invisible
            // elements and script or style, unlike the title which uses raw textContent.
            if  ((normalizedText = HtmlTextExtractor.getText(headColumn))
                    .length() > 0) {
                // NFD splits accented letters into a base letter plus combining marks, which the
                // non-ASCII filter drops; punctuation is then removed, whitespace runs become
                // underscores and the result is lowercased, so "Prix Unité (€)" gives
                // "prix_unite_".
                columnProperty =
                        (normalizedText = Normalizer.normalize(columnProperty =
                                normalizedText, Normalizer.Form.NFD))
                                .replaceAll("[^\\p{ASCII}]", "")
                        .replaceAll("[^\\w\\s]", "")
                        .replaceAll("\\s+","_")
                        .toLowerCase();
                // A one-character name such as "a" becomes "a1" so it passes the two-character
                // minimum below; longer names are cut to 50 characters.
                if (columnProperty.length() == 1) {
                    columnProperty +="1";
                } else if (columnProperty.length() > 50) {
                    columnProperty =
                            columnProperty
                            .substring(0, 50);
                }
            } else {
                // A header whose visible text is empty loses its title, even if its raw
                // textContent was not blank.
                columnTitle = null;
            }
        }
        // An empty name (a header made only of symbols, such as "€") and a missing header both get
        // the 1-based fallback, e.g. column_3 for index 2.
        if (columnProperty == null || columnProperty.length() < 2) {
            columnProperty = "column_" + (columnIndex + 1);
        }
        // This name is reserved before detection; the result names FieldDetector returns are
        // de-duplicated again as they are added below.
        String uniqueProperty = uniquePropertyName(resultFields, columnProperty);
        int headerOffset = 0;
        // For the third "Qty" header in a row the count is 2. Non-breaking spaces are turned into
        // spaces and whitespace is collapsed on both sides, so the cell text and the title compare
        // alike.
        if (columnTitle != null) {
            // number of earlier header cells carrying the same text
            headerOffset = XPathCompiler
                    .evaluateNumber( (new XPathCompiler())
                            .compile("count(./preceding-sibling::*[self::th or self::td][normalize-space(translate(.,'\u00a0', ' '))=" +
                                    XPathCompiler.quoteLiteral(columnTitle
                                            .trim()
                                            .replaceAll("\\s+", " ")) +
                                    "])"), headColumn).intValue();
        }
        // The column id passed to FieldDetector is 1-based, matching XPath positions such as
        // td[3].
        FieldDetector fieldDetector = new FieldDetector((columnIndex + 1),
                uniqueProperty, columnTitle, headerOffset,
                (Element)columnNode, this.dateLocaleFormat);
        fieldDetector.detectElement(fieldDetector.root);
        // A STRING field under the column's property is added only when the detector did not claim
        // the entire column, the cell is visible, and either nothing was detected or the cell text
        // has non-whitespace content.
        if (!fieldDetector.entireColumn &&
                !HtmlTextExtractor.isInvisible(fieldDetector.root) &&
                (fieldDetector.results.size() == 0 ||
                        FieldDetector.NON_WHITESPACE
                            .matcher(fieldDetector.fullText).find()) &&
                !fieldDetector.hasEntireColumn()) {
        fieldDetector.addField(null, null, DataType.Type.STRING,
                fieldDetector.property, null,
                null, null);
    }
    // Each detected field is renamed against every field gathered so far, including those added
    // from this same column in earlier passes of the loop.
    Iterator iterator = fieldDetector.results.iterator();

        while (iterator.hasNext()) {
        AutoResultField resultField;
        (resultField = (AutoResultField)iterator.next())
                .setProperty(uniquePropertyName(resultFields, resultField
                        .getProperty()));
        resultFields.add(resultField);
    }
}

    /**
     * Returns propertyName if unused, otherwise the first free name among propertyName_2,
     * propertyName_3 and so on. The scan restarts after each bump because an earlier field may
     * already hold the new candidate: with "price" and "price_2" present, the result is "price_3".
     */
    private static String uniquePropertyName(List<AutoResultField> resultFields, String propertyName)
    {
        String property = propertyName;
        int duplicateCount = 1;
        Iterator iterator = resultFields.iterator();
        while (iterator.hasNext()) {
            AutoResultField field;
            if ( (field = (AutoResultField)iterator.next()).getProperty().equals(property)) {
                ++duplicateCount;
                property = propertyName + "_" + duplicateCount;
                iterator = resultFields.iterator();
            }
        }
        return property;
    }

    /**
     * Picks the sample row with the most non-empty cells. Cells marked io-table-normalizer are
     * ignored, and a cell counts if it has non-blank text or contains an image.
     */
    @SneakyThrows(XPathException.class)
    private static NodeList findDataColumnNodes(String dataColumnXPath,
            NodeList columnCandidates) {
        String countXPath = "count(" + dataColumnXPath + "[not(@io-table-normalizer)][string-length(normalize-space(.)) > 0 or descendant::img])";
        XPathExpression xpathExpr = xpathHelper.compile(countXPath);
        int maxCount = 0;
        int bestIndex = 0;
        // With several rows the first and last are left out of the scan, so 5 rows scan indices 1
        // to 3. With exactly two rows the range is empty and row 0 is kept; a single row is
        // scanned itself.
        int startIndex = 1;
        int endIndex = 1;
        if (columnCandidates.getLength()==1) {
            startIndex=0;
            endIndex = 1;
        } else {
            startIndex = 1;
            endIndex = columnCandidates.getLength() - 1;
        }

        for (int index = startIndex; index <endIndex; index++) {
            Number counted;
            if ((counted=XPathCompiler.evaluateNumber(xpathExpr, columnCandidates.item(index)))!=null) {
                int count = counted.intValue();
                // Using <= lets a later row win a tie, so among equally full rows the last one
                // scanned is chosen.
                if (maxCount<=count) {
                    maxCount = count;
                    bestIndex = index;
                }
            }
        }

        XPathExpression dataColumnExpr = xpathHelper.compile(dataColumnXPath);
        return XPathCompiler.evaluateNodes(dataColumnExpr, columnCandidates.item(bestIndex));
    }
}
