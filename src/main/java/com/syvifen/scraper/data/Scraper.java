/*
 * Holds XPath and regex rules for finding total counts, empty pages, results and errors, plus the
 * stage pipelines applied to results and single results; Lombok adds accessors, equality and
 * toString over all fields.
 */
package com.syvifen.scraper.data;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * This holds the configuration of a scraper
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Scraper {

    /**
     * Also the type of the deprecated type field in Playback.
     */
    public static enum QueryType {HTML, JSON, XML };

    private List<String> totalResultsXPaths;

    private String totalResultsRegExp;

    private List<String> noResultsXPaths;

    private String noResultsRegExp;

    private List<String> resultXPaths;

    private String resultRegexp;

    private List<String> errorXPaths;

    private String errorRegexp;

    private List<PipelineStageConfig> resultPipeline;

    private int ignoreFirst;

    private List<PipelineStageConfig> singleResultPipeline;

    @Deprecated
    private QueryType type;

    @Deprecated
    private Integer httpVersion;

    @Deprecated
    private Boolean http404TheSameAsNoResults;

    private Map<String, String> namespaces;

    public static enum StageType {SIMPLE, DYNAMIC };

    /**
     * Its setters return the instance, so calls can be chained; the stage type starts as SIMPLE.
     */
    @Getter
    @Accessors(chain = true)
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class PipelineStageConfig {
        private StageType type = StageType.SIMPLE;

        private Map<String, Object> configuration;
    }
}
