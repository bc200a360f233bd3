/*
 * Immutable result pairing a regression status with a list of per-page regression entries.
 */
package com.syvifen.builder.api.builder.data;

import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class QueryRegression {
    RegressionStatus status;
    List<PageRegression> pageRegressions;
}
