/*
 * Keeps the BuilderApi and the last results, which reset clears. It also builds an empty results
 * table.
 */
package com.syvifen.builder.api.builder;

import com.syvifen.builder.api.builder.data.Results;

public class ResultsTableHelper {
    final BuilderApi api;
    Results lastResults;

    public ResultsTableHelper(final BuilderApi api) {
        this.api = api;
    }

    public void reset() {
        lastResults = null;
    }

    /**
     * With columns 2, this builds two empty header cells and one row of two empty cells; 0 gives
     * empty rows.
     */
    static String emptyTable(final int columns) {
        final StringBuilder header = new StringBuilder();
        final StringBuilder row = new StringBuilder();
        for (int i = 0; i < columns; i++) {
            header.append("<th></th>");
            row.append("<td></td>");
        }
        return "<table class=\"results\"><thead><tr>" + header + "</tr></thead><tbody><tr>" + row + "</tr></tbody></table>";
    }
}
