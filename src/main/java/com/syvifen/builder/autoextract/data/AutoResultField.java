package com.syvifen.builder.autoextract.data;

import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;

import java.util.List;
import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Contains information relating to a returned element on
 * an extraction operation where {@link AutoDataContainerConfiguration} contains
 * fields {@link AutoResultField}
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AutoResultField extends ResultField {
    /** Specific XPath from the data column for this field, e.g. span.span */
    private String xpathWithinColumn;

    /** The header associated with the column from which it data is extracted */
    private String headerText;

    /** The column position this field contains data for */
    private int    headerOffset;

    /** The ID of the column from which data for this field is sourced */
    private Integer columnId;

    private String lazyImageXPath;

    private Locale locale;

    /**
     * @param columnId The ID of the source column
     * @param headerText The text the corresponds to the data in the column
     * @param headerOffset The column offset from which the data should be extracted
     * @param lazyImageXPath XPath for lazy loaded image fields
     * @param xpathWithinColumn XPath within element providing the value
     * @param property Name of the property to extract
     * @param type Type to cast the property to
     * @param format Format of the value to be extracted
     * @param regexpReplacement A regular expression applied to the value
     * @param locale Locale of the field
     * @param custom Whether the field was manually added
     * @param examples Examples selected by a user
     * @param singleResultExamples Singular data examples
     * @param required If the field is required
     * @param extra Extra information
     */
    public AutoResultField(int columnId, String headerText, int headerOffset, String lazyImageXPath, String xpathWithinColumn, String property, String type, String format, String regexpReplacement, Locale locale, boolean custom, List<Selection> examples, List<Selection> singleResultExamples, boolean required, Object extra) {
        // Arguments must follow the superclass constructor's order; the two values this
        // constructor does not take are passed as null. Equality and toString include these
        // inherited fields.
        super(property,type,format,regexpReplacement,null,custom,examples,singleResultExamples,required,extra,null);
        this.xpathWithinColumn = xpathWithinColumn;
        this.headerText = headerText;
        // The int parameter is boxed here, so instances built by this constructor never have a
        // null columnId.
        this.columnId = columnId;
        this.lazyImageXPath = lazyImageXPath;
        this.locale = locale;
        this.headerOffset = headerOffset;
    }

    /**
     * Leaves every field at its default: null for objects and 0 for headerOffset, so columnId
     * stays null until set.
     */
    public AutoResultField() {

    }
}
