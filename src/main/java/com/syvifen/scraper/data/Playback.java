/*
 * Holds one page-fetch setup: a start URL, lists of prerequests, browser and login actions,
 * JavaScript switches and pagination limits; Lombok adds getters, setters, equality and toString
 * over all fields.
 */
package com.syvifen.scraper.data;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Playback {
    @Deprecated
    private Scraper.QueryType type;
    private List<String> prerequests;
    private String url = "about:blank";
    private List<BrowserAction> browserActions;
    private List<BrowserAction> loginBrowserActions;
    private List<String> paginationRequests;
    /**
     * JavaScript starts off for login and for the main load, but on for the last action, until a
     * setter changes it.
     */
    private boolean javascriptDisabledForLogin = true;
    private boolean javascriptDisabled = true;
    private boolean javascriptDisabledForLastAction = false;
    private String javascriptWhitelist;
    private boolean http10;
    private boolean fixHtml;
    private List<String> paginationXPaths;
    private int maxPages = 1;
    private String contentType;
    private boolean privileged;
    private boolean crawler;
    private boolean prerendered;
    private int infiniteScrollPages;
}
