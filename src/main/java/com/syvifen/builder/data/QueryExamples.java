/*
 * Groups query examples into multi, single, zero and error lists.
 */
package com.syvifen.builder.data;

import lombok.Data;

import java.util.List;

@Data
public class QueryExamples {
    private List<QueryExample> multi;
    private List<QueryExample> single;
    private List<QueryExample> zero;
    private List<QueryExample> error;
}
