package com.syvifen.builder.api.builder.data;

/**
 * Two-valued regression outcome used by both QueryRegression and the Regressions summary.
 */
public enum RegressionStatus {
    OK,
    REGRESSION
}
