/*
 * Pairs two XPath expression lists for pipeline stages; with final fields, Lombok @Data generates
 * getters but no setters.
 */
package com.syvifen.scraper.data;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.xml.xpath.XPathExpression;

import lombok.Data;

/**
 * Encapsulates the data that needs to survive the processing pipeline stages.
 */
@Data
public class PipelineStageData {

    private final List<XPathExpression> resolvedXPaths;
    private final List<XPathExpression> resolvedLazyImageXPaths;

    /**
     * Lets bean tools bind constructor arguments by property name; both lists are stored as given,
     * not copied.
     */
    @ConstructorProperties({"resolvedXPaths", "resolvedLazyImageXPaths"})
    public PipelineStageData(List<XPathExpression> resolvedXPaths, List<XPathExpression> resolvedLazyImageXPaths) {
        this.resolvedXPaths = resolvedXPaths;
        this.resolvedLazyImageXPaths = resolvedLazyImageXPaths;
    }

}
