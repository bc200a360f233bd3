/*
 * Carries a query's base URL, result offset and result cap, with Lombok-generated accessors,
 * equality and toString.
 */
package com.syvifen.scraper.data;

import java.net.URL;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ScraperInput {
    private URL baseURL;
    private int offset;
    private int maxResults;
    @Deprecated
    private boolean trySingleFirst = false;
}
