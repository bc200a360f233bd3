/*
 * Mutable pair of a highlight kind, taken from the nested four-constant enum, and a property
 * string.
 */
package com.syvifen.builder.api.builder.data;

import lombok.Data;

@Data
public class HighlightsDefinition {
    private HighlightType type;
    private String property;

    public enum HighlightType {
        FIELDS,
        ERROR,
        RESULTS_COUNT,
        ZERO_RESULTS
    }
}
