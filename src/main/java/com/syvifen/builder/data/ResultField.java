/*
 * Mutable holder for one result field: its type, format, regex replacement, xpath and xpath type,
 * required flag, default value and example selections, with Lombok-generated accessors.
 */
package com.syvifen.builder.data;

import com.syvifen.scraper.data.XPathType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The all-args constructor takes values in declaration order, from property through xpathType.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ResultField {

    private String property;
    private String type;
    private String format;
    private String regexpReplacement;
    private String xpath;
    private boolean custom;
    private List<Selection> examples;
    private List<Selection> singleResultExamples;
    private boolean required;
    private Object defaultValue;
    private XPathType xpathType;

}
