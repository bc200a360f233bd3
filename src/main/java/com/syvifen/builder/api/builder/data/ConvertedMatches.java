/*
 * Mutable holder of rows of values, starting as an empty list, alongside an HTML string.
 */
package com.syvifen.builder.api.builder.data;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class ConvertedMatches {
    private List<List<Object>> list = new LinkedList<>();
    private String html;
}
