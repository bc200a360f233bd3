/*
 * Mutable description of one extracted field with generated accessors: its type, format, XPath,
 * regex replacement and image rules.
 */
package com.syvifen.builder.data;

import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.XPathType;
import lombok.Data;

import java.util.Map;

@Data
public class DataField {
    private String property;
    private DataType.Type type;
    private String format;
    private Object defaultValue;
    private String xpath;
    private XPathType xpathType;
    private String regexp;
    private String regexpReplacement;
    private String lazyImageXPath;
    private Map<String, String> classToImageUrl;
    private boolean custom;
    private boolean required;
}
