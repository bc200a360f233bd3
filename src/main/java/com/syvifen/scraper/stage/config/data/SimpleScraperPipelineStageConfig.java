/*
 * Holds the settings for one scraper pipeline stage as a mutable bean. Lombok's @Data generates
 * its getters, setters, equals, hashCode and toString, so the fields need no hand-written
 * accessors.
 */
package com.syvifen.scraper.stage.config.data;

import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.XPathType;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class SimpleScraperPipelineStageConfig {
	private String  	 property;
    private String       format;
    /**
     * Defaults to STRING when the config sets no type.
     */
    private DataType.Type type          = DataType.Type.STRING;
    private boolean      required;
    protected List<String> xpaths;
    private boolean      canOverwrite;
    private String       regexp;
    private String       regexpReplacement;
    /**
     * Defaults to TEXTSET when the config sets no XPath type.
     */
    private XPathType    xpathType      = XPathType.TEXTSET;
    @Deprecated
    private String       urlTemplate;
    @Deprecated
    private String       urlPreProcess;
    private boolean      returnXML;
    private Map<String,String> classToImageMap;
    private List<String> lazyImageXPaths;
    private String     timeZone;
    private String     locale;
    /**
     * Boxed so that an unset value stays distinct from false.
     */
    private Boolean compilationDeferred; // default value is null

    private Object defaultValue;
}
