/*
 * Lists three XPath result kinds: node set, text set and single text.
 */
package com.syvifen.scraper.data;

public enum XPathType {
    NODESET,
    TEXTSET,
    TEXT
}
