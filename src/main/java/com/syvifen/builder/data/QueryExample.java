/*
 * Lombok @Data bean holding a query's name, its key-value map, and a list of pages.
 */
package com.syvifen.builder.data;

import com.syvifen.data.Page;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class QueryExample {
    private String name;
    private Map<String, Object> query;
    private List<Page> pages;
}
