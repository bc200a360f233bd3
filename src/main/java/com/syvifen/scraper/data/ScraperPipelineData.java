/*
 * Carries the state of one scraping pass: the compiled scraper, the current DOM node, its
 * document, the query type, the base URL and per-stage data, plus two mutable slots set after
 * construction. Lombok's @Value makes the other fields private final with getters, while @NonFinal
 * leaves the class open to subclassing.
 */
package com.syvifen.scraper.data;

import java.beans.ConstructorProperties;
import java.net.URL;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Value
@EqualsAndHashCode
@NonFinal
public class ScraperPipelineData {

    /**
     * Starts null because the constructor never sets it, and is filled later through the generated
     * setter.
     */
    @NonFinal
    @Setter
    Map<String, Object> result;
    final CompiledScraper scraper;
    final Node currentNode;
    final Document document;
    final Scraper.QueryType queryType;
    final URL baseUrl;
    final List<PipelineStageData> pipelineStageDataList;
    @NonFinal
    @Setter
    private boolean nonDefaultValueFound;

    @ConstructorProperties({ "scraper", "currentNode", "document", "queryType", "baseUrl", "pipelineStageDataList" })
    public ScraperPipelineData(final CompiledScraper scraper, final Node currentNode, final Document document, final Scraper.QueryType queryType,
                               final URL baseUrl,
                               final List<PipelineStageData> pipelineStageDataList) {
        this.scraper = scraper;
        this.currentNode = currentNode;
        this.document = document;
        this.queryType = queryType;
        this.baseUrl = baseUrl;
        this.pipelineStageDataList = pipelineStageDataList;
    }
}
