/*
 * Mutable crawler settings with generated accessors and equality: start URLs, template sets,
 * depth, pause, connections, feature switches and output files. The Destination enum lists the two
 * output formats, CSV and JSON.
 */
package com.syvifen.sandcrawler.data;

import lombok.Data;

import java.util.Set;
import java.util.UUID;

@Data
public class CrawlerConfig {
    private UUID connectorGuid;

    private Set<String> startUrls;
    private Set<String> crawlTemplate;
    private Set<String> noCrawlTemplate;
    private Set<String> dataTemplate;

    private int maxDepth;
    private int pause;
    private int connections;

    private boolean advancedMode;
    private boolean local;
    private boolean cookiesEnabled;
    private boolean robotsDisabled;
    private boolean canonicalDisabled;

    private String outputFile;
    private String logFile;
    private Destination destination;

    public static enum Destination {
        CSV,
        JSON
    }
}
