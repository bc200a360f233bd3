/*
 * Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.syvifen.builder.autoextract.data;

import lombok.Data;

import java.util.List;

@Data
public class TableDOM {
    private String tableDom;
    private List<String> tableXPaths;
}
