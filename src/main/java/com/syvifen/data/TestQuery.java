/*
 * A named test input and its expected counts. Each count is boxed, so it may be null.
 */
package com.syvifen.data;

import lombok.Data;

import java.util.Map;

@Data
public class TestQuery {
    private String name;
    private Map<String, Object> input;

    private Integer expectedResults;
    private Integer expectedFields;
    private Long expectedTotalResults;
    private Integer expectedPages;
}
