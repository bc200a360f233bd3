/*
 * Mutable record of one selection: its HTML, xpaths, surrounding text, ancestors, image data and a
 * guessed data type.
 */
package com.syvifen.builder.data;

import com.syvifen.scraper.data.DataType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class Selection {

    private String selectedHTML;
    private String resultHTML;
    private List<String> xpaths;
    private List<String> outerXPaths;
    /**
     * Before and after start as empty strings, not null.
     */
    private String before = "";
    private String after = "";
    private List<String> ancestors;
    private String cssClass;
    private String imageUrl;
    private List<String> lazyImageXPaths;
    private DataType.Type guessedType;

    /**
     * Despite the setter name, this appends rather than replaces, so repeated calls accumulate
     * entries; a null argument is ignored and the list is created on first use.
     */
    @Deprecated
    public void setXpath(String xpath) {
        if (xpath == null) {
            return;
        }
        if (xpaths == null) {
            xpaths = new ArrayList<>();
        }
        xpaths.add(xpath);
    }

    /**
     * Puts the given xpath at the front of the xpath list.
     */
    @Deprecated
    public void setShortXPath(String xpath) {
        if (xpath == null) {
            return;
        }
        if (xpaths == null) {
            xpaths = new ArrayList<>();
        }
        // Inserting at index 0 means setXpath("a") then setShortXPath("b") yields [b, a].
        xpaths.add(0, xpath);
    }

}
