/*
 * Mutable regression summary holding an overall status and three lists of query regressions.
 */
package com.syvifen.builder.api.builder.data;

import java.util.List;

import lombok.Data;

@Data
public class Regressions {
    /**
     * Starts as OK, while the three lists stay null until they are set.
     */
    private RegressionStatus status = RegressionStatus.OK;
    private List<QueryRegression> multi;
    private List<QueryRegression> zero;
    private List<QueryRegression> error;
}
