package com.syvifen.builder.autoextract.data;

import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Data;

/**
 * Simple container to hold the configuration describing
 * a dataset extracted from a HTML file (e.g. an HTML
 * Table) without manual input
 *
 */
@Data
public class AutoDataContainerConfiguration {
    /** XPath selectors for the container element */
    private List<String>                                  containerXPaths;
    /** XPath selector for the header/top row */
    private String                                        headerRowXPath;
    /** XPath selector for the rows containing data */
    private String                                        dataRowXPath;
    /** XPath selector for the columns containing data */
    private String                                        dataColumnXPath;
    /** List of field objects representing the extracted data */
    private List<AutoResultField>                         resultFields;
    /** Reusable XPaths which get the same value for the dataset,
     * e.g. 'database was last updated on'  */
    @Deprecated
    private Map<Integer, String>                          dynamicXPaths;
    private Map<Integer, DynamicScraperPipelineStageConfig.DynamicXPath> checkedDynamicXPaths;
    /** Locale for the extractor function */
    private Locale                                        locale;

    /**
     * Returns first matching AutoResultField for a property otherwise null
     *
     * @param property Name of the property to find
     * @return The first matching field by name or null
     */
    public AutoResultField resultFieldByProperty(String property) {
        // Scans in list order, so with duplicate property names the earliest field wins. Throws
        // NullPointerException if resultFields is unset or a field has a null property; a null
        // argument just matches nothing.
        for (int i = 0; i < this.resultFields.size(); i++) {
            if (this.resultFields.get(i).getProperty().equals(property)) {
                return this.resultFields.get(i);
            }
        }

        // No match yields null rather than an exception, so callers must check.
        return null;
    }
}
