/*
 * Immutable holder of a page, a connector version schema and a second page kept for regression
 * checks.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class PageExtraction {
    Page page;
    ConnectorVersion.Schema schema;
    Page regressionCheckPage;
}
