/*
 * Compiles an uncompiled web-query configuration into a compiled configuration and a compiled
 * scraper, and returns both with the input in a CompilationOutput. Derived extractions (result,
 * auto-table, union and per-field) are memoized in four Guava loading caches that pass from one
 * output to the next, so a recompile after a small edit reuses earlier work. compile runs under a
 * per-instance lock and, in order, may rewrite parts of the uncompiled input, builds playback
 * settings, builds the result scraper, adds error and total-results mapping, then compiles the
 * scraper. Private helpers convert result fields, browser actions, XPaths for JSON or XML query
 * types, and result pipeline stages.
 */
package app.webquery;

import app.json.JsonCodec;
import app.codec.KsonIo;
import app.scraper.FormatResolver;
import app.webquery.WebQueryHelper.MultipleResultsFieldExtractionParameter;
import app.webquery.WebQueryHelper.ResultExtractionParameter;
import app.webquery.WebQueryHelper.UnionExtractionParameter;
import app.webquery.WebQueryHelper.Extraction;
import compiler.ScraperCompiler;
import dormerel.TableScraperBuilder;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.AutoExtractor;
import com.syvifen.builder.autoextract.data.AutoExtractor.ExtractTableParameter;
import com.syvifen.builder.autoextract.data.AutoResultField;
import com.syvifen.builder.data.DataField;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.scraper.data.BrowserAction;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Playback;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.codec.KsonIo.nullIfBlank;

public class WebQueryCompiler {
    private final static Logger log = LoggerFactory.getLogger(WebQueryCompiler.class);
    /**
     * compile holds this monitor for its whole body, so compilations on one instance run one at a
     * time.
     */
    private final Object lock = new Object[0];
    /**
     * Used only to deep-copy the auto data container configuration, so column renames applied to
     * the copy leave the stored configuration untouched.
     */
    private final static JsonCodec jsonCodec = new JsonCodec().ignoreUnknownProperties();
    private final AutoExtractor autoExtractor;
    
    /**
     * Lombok generates equals, hashCode and toString over all fields, caches included. The caches
     * are package-private and are handed to the next compile call through its last argument.
     */
    @EqualsAndHashCode
    @ToString
    public static final class CompilationOutput {
        public WebQueryUncompiledConfiguration uncompiled;
        public WebQueryConfiguration compiled;
        public CompiledScraper compiledScraper;
        /**
         * Each cache is built from the spec "maximumSize=1000" and keyed by parameter objects, so
         * a hit depends on the key classes' equals and hashCode.
         */
        LoadingCache<ResultExtractionParameter, Extraction> resultExtractions;
        LoadingCache<ExtractTableParameter, AutoDataContainerConfiguration> autoExtractions;
        LoadingCache<UnionExtractionParameter, Extraction> unionExtractions;
        LoadingCache<MultipleResultsFieldExtractionParameter, Extraction> fieldExtractions;
    }

    /**
     * When true, compile derives the query type from the URL and toXpath rewrites generalized
     * XPaths for that type; when false toXpath returns them unrewritten.
     */
    public boolean useQueryType;
    
    /**
     * Returns last itself when its input equals the new one; otherwise builds a new output.
     * uncompiled must not be null, because its getters are called directly after the equality
     * check.
     */
    public CompilationOutput compile(CompilationOutput last, WebQueryUncompiledConfiguration uncompiled) {
        CompilationOutput answer;
        Extraction resultInfo;

        synchronized (lock) {
            // Objects.equal tolerates nulls. A match returns the earlier output as is, including
            // its compiledScraper, which is null if that compile produced no root scraper.
            if (last != null && Objects.equal(last.uncompiled, uncompiled)) {
                return last;
            }
            answer = new CompilationOutput();
            // New caches are made only when there is no earlier output or it carries no caches;
            // otherwise all four are shared with last.
            if (last == null || last.resultExtractions == null) {
                answer.resultExtractions = CacheBuilder.from("maximumSize=1000").build(new CacheLoader<ResultExtractionParameter, Extraction>(){
                    @Override
                    public Extraction load(ResultExtractionParameter key) {
                        // Without examples the result extraction is empty, so later steps find no
                        // XPath or regexp.
                        if (key.examples == null) {
                            return new Extraction(null, null, null);
                        }
                        // A single common XPath over all example XPaths, then a row-oriented
                        // regexp derived against that XPath.
                        String xpath = new XPathBuilder().commonXPath(false, WebQueryHelper.collectXpaths(key.examples));
                        String regexp = new SelectionExtractor().extract(xpath, key.examples, WebQueryHelper.Orientation.ROW, null);
                        return new Extraction(xpath, regexp, null);
                    }
                });
                answer.autoExtractions = CacheBuilder.from("maximumSize=1000").build(new CacheLoader<ExtractTableParameter, AutoDataContainerConfiguration>(){
                    @Override
                    public AutoDataContainerConfiguration load(ExtractTableParameter key) {
                        // Delegates to the injected extractor, so a table DOM seen before is not
                        // extracted again.
                        return autoExtractor.extractTable(key);
                    }
                });
                answer.unionExtractions = CacheBuilder.from("maximumSize=1000").build(new CacheLoader<UnionExtractionParameter, Extraction>(){
                    @Override
                    public Extraction load(UnionExtractionParameter key) {
                        return WebQueryHelper.extract(key);
                    }
                });
                answer.fieldExtractions = CacheBuilder.from("maximumSize=1000").build(new CacheLoader<MultipleResultsFieldExtractionParameter, Extraction>(){
                    @Override
                    public Extraction load(MultipleResultsFieldExtractionParameter key) {
                        // Both null and empty example lists give an empty extraction.
                        if (key.examples == null || key.examples.size() == 0) {
                            return new Extraction(null, null, null);
                        }
                        String lazyImageXPath = new XPathBuilder().commonXPath(true, WebQueryHelper.collectLazyImageXPaths(key.examples));
                        // Duplicate XPaths are dropped through a HashSet before the common XPath
                        // is computed; the regexp is derived column-wise only when an XPath was
                        // found, using the key's own regexp.
                        String xpath = new XPathBuilder().commonXPath(true, Lists.newArrayList(Sets.newHashSet(WebQueryHelper.collectXpaths(key.examples))));
                        String regexp = xpath == null ? null : new SelectionExtractor().extract(xpath, Sets.newHashSet(key.examples), WebQueryHelper.Orientation.COLUMN, key.regExp);
                        return new Extraction(xpath, regexp, lazyImageXPath);
                    }
                });
            } else {
                answer.resultExtractions = last.resultExtractions;
                answer.autoExtractions = last.autoExtractions;
                answer.unionExtractions = last.unionExtractions;
                answer.fieldExtractions = last.fieldExtractions;
            }
            // Auto table extraction runs only when a table DOM is present and extraction is not
            // locked. It overwrites the input's container configuration, clears renames that
            // referred to old columns, and replaces the result fields.
            if (!uncompiled.isTableExtractionLocked() && uncompiled.getTableDOM() != null) {
                AutoDataContainerConfiguration result = answer.autoExtractions.getUnchecked(new ExtractTableParameter(uncompiled.getTableDOM(), uncompiled.getDateLocaleFormat(), uncompiled.getIgnoreResults()));
                uncompiled.setAutoDataContainerConfiguration(result);
                uncompiled.setRenamedColumns(Collections.<String,String>emptyMap());
                // Lists.transform returns a lazy view, so each access to an element calls apply
                // again and builds a fresh ResultField; changes made to an element are not kept.
                uncompiled.setResultFields(Lists.transform(uncompiled.getAutoDataContainerConfiguration().getResultFields(), new Function<AutoResultField, ResultField>() {
                    @Override public ResultField apply(AutoResultField input) {
                        ResultField result = new ResultField();
                        result.setProperty(input.getProperty());

                        result.setType(input.getType());
                        result.setFormat(input.getFormat());
                        result.setRegexpReplacement(input.getRegexpReplacement());
                        result.setXpath(input.getXpath());
                        // Fields derived from the table are marked not custom and carry no
                        // examples.
                        result.setCustom(false);
                        result.setExamples(Lists.newArrayList());

                        return result;
                    }
                }));
            }
            WebQueryConfiguration compiled = new WebQueryConfiguration();
            compiled.setVersion(WebQueryConfiguration.LATEST_VERSION);
            if (this.useQueryType) {
                compiled.setQueryType(WebQueryHelper.queryTypeOf(uncompiled.getUrl()));
            }
            answer.compiled = compiled;
            answer.uncompiled = uncompiled;
            // Outside connector mode the playback URL is the placeholder "${webpage/url}",
            // initially for one page.
            if (uncompiled.getMode() != Mode.CONNECTOR) {
                Playback playback = new Playback();
                playback.setUrl("${webpage/url}");
                playback.setMaxPages(1);
                if (uncompiled.getInfiniteScrollPages() > 0) {
                    playback.setJavascriptDisabled(false); // ignore option in code
                } else {
                    playback.setJavascriptDisabled(uncompiled.isJavascriptDisabled());
                }
                playback.setPrerendered(uncompiled.isPrerendered());
                playback.setInfiniteScrollPages(uncompiled.getInfiniteScrollPages());
                compiled.setPlayback(playback);
            } else {
                Playback playback = new Playback();
                // In connector mode without a results page URL, the browser actions (page loads
                // excluded) drive playback; buildBrowserActions needs a non-null action list here.
                if (nullIfBlank(uncompiled.getResultsPageUrl()) == null) {
                    playback.setBrowserActions(buildBrowserActions(uncompiled.getBrowserActions(), true));
                    // the first browser action's value is used as the URL
                    playback.setUrl(uncompiled.getBrowserActions() != null && uncompiled.getBrowserActions().size() != 0 ? (String) uncompiled.getBrowserActions().get(0).getValue() : null);
                } else {
                    playback.setUrl(uncompiled.getResultsPageUrl());
                }
                compiled.setPlayback(playback);
            }
            // These settings apply to both branches and override values set inside them.
            compiled.getPlayback().setCrawler(uncompiled.getMode() == Mode.CRAWLER);
            // Recomputed here, so infinite scrolling still forces JavaScript on: disabled true
            // with 3 scroll pages gives false.
            compiled.getPlayback().setJavascriptDisabled(uncompiled.isJavascriptDisabled() && uncompiled.getInfiniteScrollPages() <= 0);
            compiled.getPlayback().setJavascriptDisabledForLastAction(uncompiled.isJavascriptDisabledForResultsPage());
            compiled.getPlayback().setJavascriptDisabledForLogin(uncompiled.isJavascriptDisabledForLogin());
            compiled.getPlayback().setJavascriptWhitelist(KsonIo.nullIfBlank(uncompiled.getJavascriptWhitelist()));
            compiled.getPlayback().setHttp10(uncompiled.isHttp10());
            // Enabling pagination gives at least two pages: maxPages 0 gives 2, 5 gives 5;
            // disabled gives 1.
            compiled.getPlayback().setMaxPages(uncompiled.isPaginationEnabled() ? Math.max(2, uncompiled.getMaxPages()) : 1);
            String cookiesUrl = nullIfBlank(uncompiled.getCookiesUrl());
            if (cookiesUrl != null) {
                compiled.getPlayback().setPrerequests(Arrays.asList(cookiesUrl));
            }
            String paginationUrl = nullIfBlank(uncompiled.getPaginationUrl());
            if (paginationUrl != null) {
                compiled.getPlayback().setPaginationRequests(Arrays.asList(paginationUrl));
            }
            // HTML fixing is on only when the page is neither prerendered nor marked to skip the
            // transform.
            compiled.getPlayback().setFixHtml(!uncompiled.isPrerendered() && !uncompiled.isSkipHtmlTransform());
            // Login actions keep page loads (excludePageLoads false) and are skipped for crawlers.
            if (uncompiled.isAuthMapped() && !compiled.getPlayback().isCrawler()) {
                compiled.getPlayback().setLoginBrowserActions(buildBrowserActions(uncompiled.getLoginBrowserActions(), false));
            }
            // Each "{prop}" in the pattern becomes a "${url|prop||format}" expression. For
            // "/search?q={term}&d={day}" with day a DATE field formatted "yyyy-MM-dd" the result
            // is "/search?q=${url|term||}&d=${url|day||yyyy-MM-dd}". This runs after the playback
            // branch, so the connector check above saw the earlier results page URL.
            if (uncompiled.isUrlPattern()) {
                String url = uncompiled.getUrlPatternUrl();
                for (ResultField field : uncompiled.getUrlPatternFields()) {
                    String inner = "${url|" + field.getProperty() + "||";
                    if (DataType.Type.DATE == KsonIo.parseDataType(field.getType()) && field.getFormat() != null) {
                        inner += field.getFormat();
                    }
                    inner += "}";
                    url = url.replace("{" + field.getProperty() + "}", inner);
                }
                // Stored back on the input; only connector playback also takes it as its URL.
                uncompiled.setResultsPageUrl(url);
                if (uncompiled.getMode() == Mode.CONNECTOR) {
                    compiled.getPlayback().setUrl(url);
                }
            }
            DataFieldBuilder dataFieldBuilder = new DataFieldBuilder(answer);
            
            List<String> urlProperties = Lists.newArrayList();
            
            // Properties of URL-typed fields are listed so the compiled configuration knows which
            // outputs are URLs.
            for (ResultField field : uncompiled.getResultFields()) {
                if (KsonIo.parseDataType(field.getType()) == DataType.Type.URL) {
                    urlProperties.add(field.getProperty());
                }
            }
            compiled.setUrlProperties(urlProperties);
            Scraper mergedRoot = null;
            // A ConfigException ends this block. In the table branch mergedRoot is then still null
            // and no compiled scraper is produced; in the plain branch mergedRoot is already set,
            // so the steps after the block still run.
            try {
                // Build out result scraper.
                if (uncompiled.getMappingMode() == WebQueryUncompiledConfiguration.MappingMode.SINGLE || nullIfBlank(uncompiled.getXpath()) != null) {
                    // Single mapping or an explicit XPath skips example-based detection; a null
                    // XPath defaults to "/html/body", while a blank one is kept and later dropped
                    // by toXpath.
                    resultInfo = new Extraction(uncompiled.getXpath() == null ? "/html/body" : uncompiled.getXpath(), null, null);
                } else {
                    // Otherwise the result XPath and regexp come from the example sets, served
                    // from the cache when the same examples were seen before.
                    resultInfo =  answer.resultExtractions.getUnchecked(new ResultExtractionParameter(uncompiled.getResultExamples(), uncompiled.getErrorExamples(), uncompiled.getNoResultsExamples(), uncompiled.getResultsCountExamples()));
                }
            
                AutoDataContainerConfiguration copy;
                // A null copy means there is no table configuration, which selects the plain
                // scraper branch.
                if ((copy = jsonCodec.deepCopy(uncompiled.getAutoDataContainerConfiguration())) != null) {
                    if (uncompiled.getRenamedColumns() != null) {
                        for (ResultField field : copy.getResultFields()) {
                            // The renames map goes from detected property name to user-chosen
                            // name; unmapped properties keep their names.
                            String name = uncompiled.getRenamedColumns().get(field.getProperty());
                            if (name != null) {
                                field.setProperty(name);
                            }
                        }
                    }
                    if (copy.getLocale() != null) {
                        // The detected locale is written back to the input as a string before the
                        // table builder reads it.
                        uncompiled.setLocale(copy.getLocale().toString());
                    }
                    TableScraperBuilder builder = new TableScraperBuilder(uncompiled, copy);
                    // Table fields are built without a result regexp (null is passed).
                    mergedRoot = builder.buildScraper(buildResultFields(uncompiled, compiled, dataFieldBuilder, null));
                    compiled.setExtraction(mergedRoot);
                } else {
                    Scraper rootConfig = new Scraper();
                    mergedRoot = rootConfig;
                    // Plain branch: one root scraper whose result XPath and regexp come from
                    // resultInfo; a blank XPath or regexp is left unset.
                    String xpath = toXpath(false, resultInfo.xPath, compiled.getQueryType());
                    String regexp = nullIfBlank(resultInfo.regExp);
                    if (xpath != null) {
                        rootConfig.setResultXPaths(Arrays.asList(xpath));
                    }
                    rootConfig.setResultRegexp(regexp);
                    // No-results detection is added only when zero mapping is on and examples
                    // exist; the union extraction gets null as its second argument.
                    if (uncompiled.isZeroMapping() && uncompiled.getNoResultsExamples() != null && uncompiled.getNoResultsExamples().size() > 0) {
                        Extraction zeroResultInfo = answer.unionExtractions.getUnchecked(new UnionExtractionParameter(uncompiled.getNoResultsExamples(), null));
                        String zeroResultXPath = toXpath(false, zeroResultInfo.xPath, compiled.getQueryType());
                        if (zeroResultXPath != null) {
                            rootConfig.setNoResultsXPaths(Arrays.asList(zeroResultXPath));
                        }
                        rootConfig.setNoResultsRegExp(nullIfBlank(zeroResultInfo.regExp));
                    }
                    // Fields are built with the result regexp so each can be related to it.
                    List<DataField> dataFields = buildResultFields(uncompiled, compiled, dataFieldBuilder, regexp);
                    compiled.setExtraction(rootConfig);
                    addResultPipeline(uncompiled, rootConfig, dataFields, copy);
                }
            } catch (ConfigException e) {
                // ignored.
            }
            // Error and total-results mapping go onto whichever root was built, table or plain.
            if (mergedRoot != null) {
                if (uncompiled.isErrorMapping() && uncompiled.getErrorExamples() != null && uncompiled.getErrorExamples().size() > 0) {
                    // Error examples are unioned with ".*?" as the second argument.
                    Extraction xPathInfo =  answer.unionExtractions.getUnchecked(new UnionExtractionParameter(uncompiled.getErrorExamples(), ".*?"));
                    String xpath = toXpath(false, xPathInfo.xPath, compiled.getQueryType());
                    if (xpath != null) {
                        mergedRoot.setErrorXPaths(Arrays.asList(xpath));
                    }
                    mergedRoot.setErrorRegexp(nullIfBlank(xPathInfo.regExp));
                }
                if (Boolean.TRUE.equals(uncompiled.getTotalResultsMapping()) && uncompiled.getResultsCountExamples() != null && uncompiled.getResultsCountExamples().size() > 0) {
                    // Result-count examples use the default INT format; unlike the error regexp,
                    // this regexp is stored without a blank check.
                    Extraction xPathInfo =  answer.unionExtractions.getUnchecked(new UnionExtractionParameter(uncompiled.getResultsCountExamples(), FormatResolver.defaultFormat(DataType.Type.INT)));
                    String xpath = toXpath(false, xPathInfo.xPath, compiled.getQueryType());
                    if (xpath != null) {
                        mergedRoot.setTotalResultsXPaths(Arrays.asList(xpath));
                    }
                    mergedRoot.setTotalResultsRegExp(xPathInfo.regExp);
                }
                mergedRoot.setIgnoreFirst(uncompiled.getIgnoreResults());
                // The compiled scraper is built from the extraction stored on the compiled
                // configuration, not from mergedRoot directly.
                answer.compiledScraper = new ScraperCompiler().compile(answer.compiled.getExtraction());
            } 
        }
        return answer;
    }

    /**
     * One DataField per result field, in field order. For any query type other than HTML each
     * field XPath is rewritten, whatever useQueryType is set to.
     */
    private List<DataField> buildResultFields(WebQueryUncompiledConfiguration uncompiled, WebQueryConfiguration compiled, DataFieldBuilder dataFieldBuilder, String resultRegExp) throws ConfigException {
        List<DataField> dataFields = new ArrayList<>(uncompiled.getResultFields().size());
        for( ResultField field: uncompiled.getResultFields()) {
            dataFields.add(dataFieldBuilder.toDataField(field, resultRegExp));
        }
        if(compiled.getQueryType() != Scraper.QueryType.HTML) {
            for( DataField dataField: dataFields) {
                dataField.setXpath(rewriteForQueryType(compiled.getQueryType(),dataField.getXpath()));
            }
        }
        return dataFields;
    }
    
    /**
     * Copies each uncompiled action into a scraper BrowserAction, skipping page loads when asked;
     * order is kept.
     */
    private List<BrowserAction> buildBrowserActions(List<UncompiledWebQueryBrowserAction> browserActionList, boolean excludePageLoads) {
        List<BrowserAction> browserActions = new ArrayList<>(browserActionList.size());
        for (UncompiledWebQueryBrowserAction action : browserActionList) {
            if (excludePageLoads && action.getType() == BrowserAction.Type.PAGE_LOAD) continue;
            BrowserAction browserAction = new BrowserAction();
            browserAction.setInput(action.getInput());
            browserAction.setType(action.getType());
            browserAction.setFormat(nullIfBlank(action.getFormat()));
            browserAction.setValue(action.getValue());
            browserAction.setDomain(action.getDomain());
            // The element gets the generalized XPath first; when it mentions "submit", three
            // generic form-control XPaths follow as fallbacks in a fixed order.
            if (action.getElement() != null) {
                BrowserAction.Element element = new BrowserAction.Element();
                browserAction.setElement(element);
                element.setFormId(action.getElement().getFormHtmlId());
                element.setId(action.getElement().getHtmlId());
                element.setFormName(action.getElement().getFormName());
                element.setName(action.getElement().getName());
                List<String> xPaths = new ArrayList<>();
                element.setXpaths(xPaths);
                // Element XPaths are generalized for HTML, so the query-type rewrite leaves them
                // unchanged.
                String xpath = toXpath(false, action.getElement().getXpath(), Scraper.QueryType.HTML);
                if (!xPaths.contains(xpath)) {
                    xPaths.add(xpath);
                    if (xpath.contains("submit")) {
                        xPaths.add("//form//input[@type='submit']");
                        xPaths.add("//form//input[@type='button']");
                        xPaths.add("//form//input[@type='image']");
                    }
                }
            }
            browserActions.add(browserAction);
        }
        return browserActions;
    }
        
    /**
     * Blank input gives null. Otherwise the XPath is generalized and, only when useQueryType is
     * set, rewritten for the query type.
     */
    private String toXpath(boolean lazyImage, String xpath, Scraper.QueryType queryType) {
        xpath = nullIfBlank(xpath);
        if (xpath == null) {
            return null;
        }
        xpath = XPathBuilder.generalizeXPath(false, xpath);
        
        if (!useQueryType) {
            return xpath;
        } else {
            return rewriteForQueryType(queryType, xpath);
        }
    }

    /**
     * HTML-shaped XPaths are mapped onto JSON or XML trees; other query types pass through
     * unchanged.
     */
    private static String rewriteForQueryType(Scraper.QueryType queryType, String xpath) {
        // Example: "/html/body/div/li[1]/xfoo['price']" becomes "/json/div/xfoo['price']", then
        // "/json/div/price" once the li step is dropped and the x-step is replaced by its quoted
        // name.
        if (queryType == Scraper.QueryType.JSON) {
            xpath = xpath.replace("normalize-space(@class)=", "");
            xpath = xpath.replaceFirst("(?i)^/html[^/]*/body[^/]*", "/json");
            xpath = xpath.replaceAll("(?i)/(li|dd|dl)[^/]*","");
            xpath = xpath.replaceAll("(?i)/x[^/]+\\['(.*?)'\\]","/$1");
            xpath = xpath.replaceAll("(?i)/([^/]+)/ol[^/]*","/$1/$1");
        } else if (queryType == Scraper.QueryType.XML) {
            xpath = xpath.replace("normalize-space(@class)=", "");
            xpath = xpath.replaceFirst("(?i)^/html/body/", "/");
            xpath = xpath.replaceAll("(?i)/(?:dl|dd)\\['(.*?)'\\]","/$1");
            xpath = xpath.replaceAll("(?i)/(dl|li|dd|ul|span)","");
        }
        return xpath;
    }

    /**
     * Adds one stage per data field that has an XPath or a default value, appending to any
     * existing pipeline; fields with neither are skipped.
     */
    private static void addResultPipeline(WebQueryUncompiledConfiguration configuration, Scraper config, 
            List<DataField> dataFields, AutoDataContainerConfiguration autoDataContainerConfiguration) {
        StageConfigFactory stageConfigFactory = new StageConfigFactory(configuration, autoDataContainerConfiguration);
        
        List<Scraper.PipelineStageConfig> stages;
        if (config.getResultPipeline() == null) {
            stages = new ArrayList<>();
            config.setResultPipeline(stages);
        } else {
            stages = config.getResultPipeline();
        }
        for (DataField dataField : dataFields) {
            String xpath = dataField.getXpath();
            if (xpath == null && dataField.getDefaultValue() == null) {
                continue;
            }
            stages.add(stageConfigFactory.createStageConfig(dataField));
        }
        // With no stages, a warning is logged and the pipeline is set to null instead of left
        // empty.
        if (stages.size() == 0) {
            log.warn("You must specify some extractions.");
        }
        if (stages.size() == 0) {
            config.setResultPipeline(null);
        }
    }

    /**
     * Lets bean tooling map the constructor argument to the autoExtractor property, which the
     * auto-table cache loader calls.
     */
    @ConstructorProperties("autoExtractor")
    public WebQueryCompiler(AutoExtractor autoExtractor) {
        this.autoExtractor = autoExtractor;
    }
}
