/*
 * Run output settings: row format, default HTML, and a displayed-row limit, default 1000.
 */
package com.syvifen.builder.api.crawler.data;

import lombok.Data;

@Data
public class RunConfig {
    private RowFormat rowFormat = RowFormat.HTML;
    private int maxDisplayedRows = 1000;

    public enum RowFormat {
        HTML, JSON;
    }
}
