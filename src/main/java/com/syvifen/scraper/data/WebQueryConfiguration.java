/*
 * Holds one web query's settings: playback, a query type defaulting to HTML, either one extraction
 * or a named map of extractions, the properties treated as URLs, and a format version. Lombok
 * @Data supplies getters, setters and value equality.
 */
package com.syvifen.scraper.data;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Data

public class WebQueryConfiguration {

    public static final int           LATEST_VERSION           = 4;
    public static final String        CRAWLER_USER_AGENT       = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://scraper.example)";
    public static final String        LOCAL_CRAWLER_USER_AGENT = "Mozilla/5.0 (compatible; Googlebot/2.1)";
    public static final String
            USER_AGENT       =
            "Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0";
    private static final ImmutableList<String> defaultUrlProperties = ImmutableList.of("_url");
    private Playback      playback;
    private Scraper.QueryType queryType            = Scraper.QueryType.HTML;
    private boolean       http404TheSameAsNoResults;
    private Scraper       extraction;
    private Map<String, Scraper> extractions;
    /**
     * Defaults to the shared immutable list holding "_url", so adding to it throws until a new
     * list is set.
     */
    private List<String>  urlProperties            = defaultUrlProperties;
    private int           version                  = LATEST_VERSION;

}
