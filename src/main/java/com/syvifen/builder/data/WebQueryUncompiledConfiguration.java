/*
 * Holds the editable, not-yet-compiled settings of a web query as a Lombok data bean with
 * generated accessors, equals, hashCode and toString. These settings cover browser and login
 * actions, example selections, result fields, JavaScript and pagination flags, URL templates,
 * mapping mode and auth details. The legacy singleResultOnly flag is never stored: its setter
 * writes mappingMode, and its getter returns null.
 */
package com.syvifen.builder.data;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.TableDOM;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.Scraper;
import lombok.Data;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Data
public class WebQueryUncompiledConfiguration {

    public static final int DEFAULT_MAX_PAGES = 1;

    /**
     * setSingleResultOnly maps true to SINGLE and false to MULTI, so AUTO can only come from
     * setting mappingMode directly.
     */
    public enum MappingMode {
        SINGLE,
        MULTI,
        AUTO
    }

    public enum DateLocaleFormat {
        US, INTERNATIONAL, TEXT
    }

    private TableDOM tableDOM;

    private AutoDataContainerConfiguration autoDataContainerConfiguration;

    private List<UncompiledWebQueryBrowserAction> browserActions;
    private List<UncompiledWebQueryBrowserAction> loginBrowserActions;

    /**
     * The linked sets keep selections in insertion order and drop duplicates, as judged by
     * Selection's equals.
     */
    private LinkedHashSet<Selection> resultExamples;
    private LinkedHashSet<Selection> errorExamples;
    private LinkedHashSet<Selection> noResultsExamples;
    private LinkedHashSet<Selection> resultsCountExamples;

    private int ignoreResults = 0;
    private String xpath;

    private List<ResultField> resultFields;

    private boolean javascriptDisabledForLogin;
    private boolean javascriptDisabled;
    private boolean javascriptDisabledForResultsPage;
    private String javascriptWhitelist;

    private boolean http10;

    private String resultsPageUrl;
    private String resultUrlTemplate;
    private String resultUrlPreProcess;
    private boolean skipHtmlTransform;
    private boolean notUsingDefaultResultUrlExtraction;

    private String cookiesUrl;
    private String paginationUrl;
    private int maxPages = 10;

    private QueryExamples queryExamples;
    private List<Page> pageExamples;

    private UUID connectorGuid;
    private UUID basedOnGuid;
    private UUID forkedFromConnectorGuid;

    private String inputType;
    private String outputType;

    // Only present so the generated equals, hashCode and toString include it; the accessors below replace the generated ones.
    private Boolean singleResultOnly;

    /**
     * Returns null even after setSingleResultOnly(true), because that value is only kept in
     * mappingMode.
     */
    @Deprecated
    public Boolean getSingleResultOnly() {
        return null;
    }

    /**
     * @deprecated Use mappingMode instead; true maps to SINGLE, false to MULTI and null is ignored.
     *
     * @param singleResultOnly a new flag
     */
    @Deprecated
    public void setSingleResultOnly(final Boolean singleResultOnly) {
        // Null leaves mappingMode as it is, so an earlier AUTO survives.
        if (singleResultOnly == null) {
            return;
        }

        // A non-null flag overwrites any mappingMode already set, including AUTO.
        this.mappingMode = singleResultOnly ? MappingMode.SINGLE : MappingMode.MULTI;
    }

    private MappingMode mappingMode;

    /**
     * Boxed so it can hold null as well as true and false, like totalResultsMapping and authed.
     */
    private Boolean multiRequest;
    private boolean schemaEnabled;
    private Mode mode = Mode.SIMPLE;

    private boolean zeroMapping;
    private boolean errorMapping;

    private boolean paginationEnabled;

    private boolean tableExtractionLocked;

    private Boolean totalResultsMapping;

    private String locale;
    private DateLocaleFormat dateLocaleFormat;

    private boolean urlPattern;
    private String urlPatternUrl;
    private List<ResultField> urlPatternFields;

    private int version;
    private Map<String, String> renamedColumns;

    private Boolean authed;
    private boolean authMapped;
    private String authDomain;

    private String url;
    /**
     * New configurations start as HTML queries unless a query type is set.
     */
    private Scraper.QueryType queryType = Scraper.QueryType.HTML;
    private boolean prerendered;

    private int infiniteScrollPages;

}
