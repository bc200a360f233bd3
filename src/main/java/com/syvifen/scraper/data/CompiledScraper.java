/*
 * Holds one scraper's precompiled lookups: XPath lists and patterns for totals, no-results,
 * results and errors, two ScraperPipelineData pipelines, and a few plain settings.
 */
package com.syvifen.scraper.data;

import app.regex.PatternCache;

import java.util.List;

import javax.xml.xpath.XPathExpression;

import lombok.Data;

@Data
public class CompiledScraper {

    private String resultSetId;

    private List<XPathExpression> totalResultsXPaths;

    private PatternCache.CompiledPattern totalResultsRegularExpression;

    private List<XPathExpression> noResultsXPaths;

    private PatternCache.CompiledPattern noResultsRegExp;

    private List<XPathExpression> resultXPaths;

    private PatternCache.CompiledPattern resultRegexp;

    private List<XPathExpression> errorXPaths;

    private PatternCache.CompiledPattern errorRegexp;

    private Pipeline<ScraperPipelineData> resultPipeline;

    private Pipeline<ScraperPipelineData> singleResultPipeline;

    private String multiResultsPath;

    private int ignoreFirst;

    private int version;

}
