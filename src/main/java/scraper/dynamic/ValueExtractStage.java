/*
 * Extracts one configured property from the current node of a scraper pipeline's data and writes
 * it, plus side values such as raw source text, alt, title, link text, UTC date and currency, into
 * the result map under keys derived from the property name. The constructor reads the stage config
 * once: it builds the derived keys, compiles the xpaths unless compilation is deferred, and picks
 * a locale and, for dates, a parser. Each extract call creates an ExtractionRun, which prefers
 * xpaths already resolved in the stage data. It tries those xpaths in order until one leaves the
 * property in the result, then applies the default, enforces the required flag and prunes all-null
 * lists. Values flow from collectNode to addValues to putResult, and putResult turns repeated
 * writes to a key into a list.
 */
package scraper.dynamic;

import html.HtmlSerializer;

import request.RequestContext;

import dates.DateParser;

import app.regex.PatternCache;

import scraper.CurrencyParser;
import app.scraper.FormatResolver;
import app.scraper.ImageExtractor;
import app.scraper.UrlResolver;

import xpath.XPathCompiler;
import xpath.XPathException;

import app.regex.RegexPattern;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.PipelineStage;
import com.syvifen.scraper.data.PipelineStageData;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.ScraperPipelineData;
import com.syvifen.scraper.data.XPathType;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.xpath.XPathExpression;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scraper.xpath.TextExtractor;
import util.UrlUtils;

@Slf4j
public class ValueExtractStage implements PipelineStage {

    /**
     * Splits a date format setting into alternative patterns, so "dd.MM.yyyy|yyyy-MM-dd" gives two
     * formats for the DateParser.
     */
    private static final RegexPattern pipeSplitter = PatternCache.regexPattern("\\|");
    /**
     * Includes the non-breaking space. It is used whole-string to reject values that are only
     * blanks, and with replaceAll to collapse runs of blanks into one space.
     */
    private static final RegexPattern whitespacePattern = new RegexPattern("[\\s\u00A0]+");

    private static final HtmlSerializer htmlSerializer = new HtmlSerializer();
    private static final XPathCompiler xpathCompiler = new XPathCompiler();

    /**
     * Lazily matches one tag and an optional space on each side. In NODESET mode "a <b>x</b> c"
     * becomes "a x</b> c" and then "a x c".
     */
    private static final RegexPattern tagPattern = new RegexPattern(" ?</?.*?/?> ?");

    /**
     * Finds descendant anchors, used when a URL-typed xpath selects a non-anchor element and no
     * regexp is configured.
     */
    private static final XPathExpression linkXPath;

    /**
     * Finds every descendant element, searched one level deep for an image when the selected node
     * yields no image URL itself.
     */
    private static final XPathExpression allElementsXPath;
    /**
     * Returned when an xpath evaluation fails, so callers can loop over a length of zero instead
     * of checking for null.
     */
    private static final NodeList emptyNodeList = new NodeList() {
        @Override
        public final Node item(int index) {
            return null;
        }

        @Override
        public final int getLength() {
            return 0;
        }
    };

    static {
        XPathExpression linkXPathTemp; // use tmp var to allow for final initialisation of linkXPath
        try {
            linkXPathTemp = xpathCompiler.compile(".//a");
        } catch (XPathException e) {
            // A static initialiser cannot throw the checked exception, so it is rethrown unchecked
            // and the class fails to load.
            throw new RuntimeException(e);
        }
        linkXPath = linkXPathTemp;

        XPathExpression allElementsXpathTemp; // use tmp var to allow for final initialisation of allElementsXPath
        try {
            allElementsXpathTemp = xpathCompiler.compile(".//*");
        } catch (XPathException e) {
            throw new RuntimeException(e);
        }
        allElementsXPath = allElementsXpathTemp;
    }

    /**
     * Main result key; every other key is this plus a suffix, so "price" gives "price/_source",
     * "price/_currency" and so on.
     */
    private final String property;
    private final String sourceKey;
    private final String altKey;
    private final String titleKey;
    private final String textKey;
    private final String utcKey;
    private final String currencyKey;
    private final String srcsetKey;
    private final DataType.Type type;
    private final DateParser dateParser;
    /**
     * When set, extract throws DynamicStageException if neither an xpath nor the default produced
     * a non-null value.
     */
    private final boolean required;
    /**
     * When false, a non-null value already stored under the property makes extract return at once,
     * without evaluating anything.
     */
    private final boolean canOverwrite;
    private final PatternCache.CompiledPattern regexp;
    private final String regexpReplacement;
    private final XPathType xpathType;
    @Deprecated
    private final String urlTemplate;
    @Deprecated
    private final PatternCache.CompiledPattern urlPreProcess;
    /**
     * When true, addValues stores the whitespace-collapsed content as is, skipping the regexp,
     * decoding and type conversion. HTML type always forces it on.
     */
    private final boolean returnsXml;
    private final Map<String, String> classToImageMap;
    @NonNull
    private Locale locale;
    /**
     * Empty when compilation is deferred; a run then uses the resolved xpaths from its stage data
     * if those exist.
     */
    private List<XPathExpression> xpaths;
    private List<XPathExpression> lazyImageXPaths;
    private Object defaultValue;

    /**
     * Throws IllegalArgumentException when the config has no property, because every key depends
     * on it.
     */
    public ValueExtractStage(SimpleScraperPipelineStageConfig config, Map<String, String> variables) {
        if (config.getProperty() == null) {
            throw new IllegalArgumentException();
        }

        this.defaultValue = config.getDefaultValue();

        this.property = config.getProperty();
        this.sourceKey = this.property + "/_source";
        this.titleKey = this.property + "/_title";
        this.altKey = this.property + "/_alt";
        this.textKey = this.property + "/_text";
        this.utcKey = this.property + "/_utc";
        this.currencyKey = this.property + "/_currency";
        this.srcsetKey = this.property + "/_srcset";

        this.type = config.getType();
        this.required = config.isRequired();

        // With deferred compilation, both lists start empty, so without resolved stage xpaths the
        // run evaluates nothing and only the default can apply.
        if (config.getCompilationDeferred() != null && config.getCompilationDeferred()) {
            this.xpaths = new ArrayList<>();
            this.lazyImageXPaths = new ArrayList<>();
        } else {
            this.xpaths = compileXPaths(config.getXpaths(), variables);
            this.lazyImageXPaths =  compileXPaths(config.getLazyImageXPaths(), variables);
        }

        this.canOverwrite = config.isCanOverwrite();

        this.regexp = config.getRegexp() == null ? null : PatternCache.compile(config.getRegexp());
        this.regexpReplacement = config.getRegexpReplacement();
        this.xpathType = config.getXpathType();
        this.urlTemplate = config.getUrlTemplate();
        this.urlPreProcess = config.getUrlPreProcess() == null ? null : PatternCache.compile(config.getUrlPreProcess());
        this.returnsXml = config.isReturnXML() || type == DataType.Type.HTML;
        this.classToImageMap = config.getClassToImageMap();
        // A tag such as "de-DE" sets the locale for date and value conversion; with no tag it
        // falls back to Locale.US.
        this.locale = config.getLocale() == null ? Locale.US : Locale.forLanguageTag(config.getLocale());

        // Only DATE needs a parser. A null or empty format passes a null pattern list, otherwise
        // each pipe-separated part becomes one pattern.
        if (type == DataType.Type.DATE) {
            if (config.getFormat() == null || config.getFormat().length() <= 0) {
                this.dateParser = new DateParser(null, config.getTimeZone(), locale);
            } else {
                this.dateParser = new DateParser(Arrays.asList(pipeSplitter.split(config.getFormat())), config.getTimeZone(), locale);
            }
        } else {
            this.dateParser = null;
        }
    }

    /**
     * Returns null for a null input and skips null entries, so the result can be shorter than the
     * input. Variables are substituted at compile time.
     */
    private static ArrayList<XPathExpression> compileXPaths(Collection<String> xpaths, Map<String, String> variables) {
        if (xpaths == null) {
            return null;
        }
        ArrayList<XPathExpression> evaluated = new ArrayList<>(xpaths.size());
        for (String xpath: xpaths) {
            if (xpath != null) {
                evaluated.add(xpathCompiler.compileWithVariables(xpath, variables));
            }
        }
        return evaluated;
    }

    public ScraperPipelineData extract(int stageNo, ScraperPipelineData data, RequestContext ctx) {
        final ExtractionRun run = new ExtractionRun(data, ctx, data.getPipelineStageDataList().get(stageNo));

        // A null value under the property does not block, so a stage may fill in a key that an
        // earlier stage left null.
        if (!canOverwrite && run.data.getResult() != null && run.data.getResult().get(property) != null) {
            return run.data;
        }
        boolean matched = false;

        // For IMAGE, the first lazy-image xpath whose first node yields a URL wins. That URL then
        // stands in for the content of every node the main xpaths select.
        String imageUrl = null;
        if (type == DataType.Type.IMAGE && run.lazyImageXPaths != null && run.lazyImageXPaths.size() != 0) {
            for (XPathExpression xPathExpression : run.lazyImageXPaths) {
                NodeList imageNode = run.evaluateNodes(xPathExpression);
                if (imageNode.getLength() == 0) {
                    continue;
                }
                imageUrl = ImageExtractor.findImageUrl(
                    imageNode.item(0),
                    run.data.getCurrentNode(),
                    classToImageMap,
                    run.lazyImageXPaths
                );
                if (imageUrl != null) {
                    break;
                }
            }
        }

        // The xpaths are fallbacks in order; the first one after which the result contains the
        // property key ends the loop.
        for (XPathExpression xpath : run.xpaths) {
            // TEXT evaluates to a string. Any other non-set type evaluates nothing and only checks
            // whether the key is already present.
            if (xpathType != XPathType.TEXTSET && xpathType != XPathType.NODESET) {
                if (xpathType == XPathType.TEXT) {
                    String value = run.evaluateString(xpath);
                    // A null or blank string counts as no match and moves on to the next xpath.
                    if (value == null || whitespacePattern.matches(value)) {
                        continue;
                    }
                    run.addValues(value, null);
                    matched = (run.data.getResult() != null && run.data.getResult().containsKey(property));                }
                else {
                    matched = (run.data.getResult() != null && run.data.getResult().containsKey(property));                }
            } else {
                NodeList nodeList = run.evaluateNodes(xpath);
                int count = nodeList.getLength();
                // With no nodes, a lazily found image URL is still stored; addValues returns at
                // once when it is null.
                if (count == 0) {
                    run.addValues(imageUrl, null);
                } else {
                    // Every node of this xpath is collected before the match check, so one xpath
                    // can add several values.
                    for (int i = 0; i < count; i++) {
                        run.collectNode(imageUrl, nodeList.item(i), false);
                    }
                }
                matched = (data.getResult() != null && run.data.getResult().containsKey(property));
            }

            if (matched) {
                // Marks that a real extraction, not the default, filled the property.
                run.data.setNonDefaultValueFound(true);
                break;
            }
        }

        // no xpath produced a value, fall back to the configured default
        if (!matched && defaultValue != null) {
            // Stored through putResult, so it becomes the bare value, or is appended if the key
            // already exists.
            run.putResult(defaultValue, property);
        }

        // Checked after the default, so a non-null default satisfies a required property.
        if (required && (run.data.getResult() == null || run.data.getResult().get(property) == null)) {
            throw new DynamicStageException();
        }

        if (run.data.getResult() != null) {
            // Only collections with no non-null element are removed, for example an alt list
            // [null, null]. A single bare null stays in the map.
            run.removeIfEmpty(property);
            run.removeIfEmpty(altKey);
            run.removeIfEmpty(titleKey);
            run.removeIfEmpty(sourceKey);
            run.removeIfEmpty(textKey);
            run.removeIfEmpty(currencyKey);
            run.removeIfEmpty(utcKey);
        }

        return run.data;
    }

    @Override
    public Object process(int stageNo, Object data, RequestContext ctx) {
        // The pipeline passes an Object; anything other than ScraperPipelineData fails with
        // ClassCastException.
        return extract(stageNo, (ScraperPipelineData) data, ctx);
    }

    /**
     * Holds the state of one extract call: the data being filled, the request context, the xpaths
     * in effect and a URL resolver for this page.
     */
    final class ExtractionRun {
        final ScraperPipelineData data;
        private final RequestContext context;
        private final UrlResolver urlResolver;
        final List<XPathExpression> xpaths;
        final List<XPathExpression> lazyImageXPaths;

        private ExtractionRun(ScraperPipelineData data,
                              RequestContext ctx,
                              PipelineStageData stageData) {
            this.data = data;
            this.context = ctx;
            // Xpaths already resolved in the stage data take priority over the ones compiled in
            // the constructor.
            if (stageData != null && stageData.getResolvedXPaths() != null) {
                this.xpaths = stageData.getResolvedXPaths();
            } else {
                this.xpaths = ValueExtractStage.this.xpaths;
            }
            if (stageData != null && stageData.getResolvedLazyImageXPaths() != null) {
                lazyImageXPaths = stageData.getResolvedLazyImageXPaths();
            } else {
                lazyImageXPaths = ValueExtractStage.this.lazyImageXPaths;
            }

            // Built per run because resolution depends on this page's base URL and on whether the
            // query is HTML.
            this.urlResolver = new UrlResolver(data.getQueryType() == Scraper.QueryType.HTML,
                    data.getBaseUrl(),
                    urlPreProcess,
                    urlTemplate);
        }

        /**
         * An empty collection also counts as empty, because the filtered iterator has no first
         * element.
         */
        void removeIfEmpty(String key) {
            Object value;
            if ((value = data.getResult().get(key)) != null && value instanceof Collection) {
                Collection values = (Collection) value;
                if (!Iterables.filter(values, new Predicate() {
                    @Override
                    public final boolean apply(Object input) {
                        return input != null;
                    }
                }).iterator().hasNext()) {
                    data.getResult().remove(key);
                }
            }
        }

        /**
         * Runtime evaluation errors are logged and mapped to null, which the caller treats as no
         * match.
         */
        String evaluateString(XPathExpression xpathExpression) {
            try {
                return XPathCompiler.evaluateString(xpathExpression, data.getCurrentNode());
            } catch (RuntimeException ex) {
                log.warn("could not evaluate expression", ex);
                return null;
            }
        }

        NodeList evaluateNodes(XPathExpression xpathExpression) {
            try {
                return XPathCompiler.evaluateNodes(xpathExpression, data.getCurrentNode());
            } catch (RuntimeException ex) {
                log.warn("could not evaluate expression", ex);
                return emptyNodeList;
            }
        }

        /**
         * Picks the text for one node by type, recursing into descendants where needed. The
         * checkedForImages flag stops the image search from descending again from a descendant.
         */
        void collectNode(String imageUrl, Node node, boolean checkedForImages) {
            String content;
            switch (type) {
                case URL:
                    // A non-anchor element with no regexp is replaced by its descendant anchors,
                    // each collected recursively through the anchor branch. With a regexp, the
                    // element text is matched instead.
                    if (node.getNodeType() == Node.ELEMENT_NODE && !((Element) node).getTagName().equals("a")) {
                        if (regexp == null) {
                            NodeList urlNodes = XPathCompiler.evaluateNodes(linkXPath, node);
                            int count = urlNodes.getLength();
                            for (int i = 0; i < count; i++) {
                                collectNode(imageUrl, urlNodes.item(i), false);
                            }
                            return;
                        } else {
                            content = htmlSerializer.getText(node);
                            break;
                        }
                    } else {
                        Element element;
                        // Uses the href of the anchor that findAnchor returns for the node, or the
                        // node text when it finds none.
                        content = (element = htmlSerializer.findAnchor(node)) != null ? element.getAttribute("href") : htmlSerializer.getText(node);
                        break;
                    }
                case IMAGE:
                    if (imageUrl == null) {
                        if (regexp == null) {
                            content = ImageExtractor.getImageUrl(node, classToImageMap);
                            // Stops when the node itself gave a URL, or when this call is already
                            // one level down, so a null result there just ends that branch.
                            if (content != null || checkedForImages) {
                                break;
                            }
                            NodeList urlNodes = XPathCompiler.evaluateNodes(allElementsXPath, node);
                            int count = urlNodes.getLength();
                            for (int i = 0; i < count; i++) {
                                collectNode(imageUrl, urlNodes.item(i), true);
                            }
                            return;
                        } else {
                            content = htmlSerializer.getText(node);
                            break;
                        }
                    } else {
                        // A URL from the lazy-image xpaths overrides whatever this node holds.
                        content = imageUrl;
                        break;
                    }
                default:
                    if (type == DataType.Type.HTML) {
                        content = htmlSerializer.toHtml(node);
                    } else if (xpathType == XPathType.NODESET && (node.hasChildNodes() || returnsXml)) {
                        content = htmlSerializer.serialize(node, false);
                    } else {
                        content = htmlSerializer.getText(node);
                    }
                    break;
            }
            // Blank content is dropped here so addValues never sees whitespace-only input from a
            // node.
            if (content == null || whitespacePattern.matches(content)) {
                return;
            }
            addValues(content, node);
        }

        void addValues(String nodeContent, Node node) {
            if (nodeContent == null) {
                return;
            }

            // Runs of whitespace become one space, so "a \n\t b" turns into "a b".
            nodeContent = whitespacePattern.replaceAll(nodeContent, " ");
            if (returnsXml) {
                putResult(nodeContent, property);
                return;
            }

            final List<String> matches;
            Object internalValue;

            {
                List<String> values = null;
                if (nodeContent != null) {
                    if (regexp == null) {
                        values = Arrays.asList(new String[] {nodeContent});
                    } else {
                        // The regexp can yield several matches from one text, each stored as a
                        // separate value; no match leaves values null and the method returns.
                        values = TextExtractor.extractAll(nodeContent, regexp, regexpReplacement, context, xpathType == XPathType.NODESET);
                        if (values == null || values.size() == 0) {
                            values = null;
                        }
                    }
                    if (values != null) {
                        for (int i = 0; i < values.size(); i++) {
                            String match = values.get(i);
                            // replace tag markup with a space
                            if (xpathType == XPathType.NODESET) {
                                if (match.indexOf('<') >= 0) {
                                    match = tagPattern.replaceAll(match, " ");
                                }
                                if (data.getQueryType() == Scraper.QueryType.XML) {
                                    match = UrlUtils.decodeXml(match);
                                }
                            }
                            // HTML queries decode entities after trimming, whatever the xpath
                            // type.
                            if (data.getQueryType() == Scraper.QueryType.HTML) {
                                match = UrlUtils.decodeHtml(match.trim());
                            }

                            values.set(i, match);
                        }
                    }
                }
                matches = values;
            }

            if (matches == null) {
                return;
            }
            for (String match : matches) {
                // Decoding can leave surrounding or blank text, so each match is trimmed again and
                // skipped when empty.
                match = match.trim();
                if (match.isEmpty()) {
                    continue;
                }

                switch (type) {
                    case URL:
                    case IMAGE:
                        // Applies the URL template first. An empty result is dropped later, and a
                        // non-HTML, absolute or non-javascript value is resolved against the base
                        // URL.
                        String newContent = urlResolver.applyTemplate(match, context);
                        if (newContent == null || newContent.length() == 0) {
                            newContent = null;
                        } else if (!urlResolver.html || UrlResolver.isAbsolute(newContent) || !UrlResolver.javascriptPattern.matcher(newContent).find()) {
                            newContent = urlResolver.resolve(newContent);
                        } else {
                            // A javascript value that matches the window-open pattern is replaced
                            // by its second group, resolved like any other URL.
                            Matcher matcher = UrlResolver.windowOpenPattern.matcher(newContent);
                            if (matcher.find()) {
                                newContent = urlResolver.resolve(matcher.group(2));
                            }
                            // other javascript links, postbacks among them, are kept as they are
                        }
                        internalValue = newContent;
                        break;
                    default:
                        internalValue = FormatResolver.convert(type, match, dateParser, locale);
                        break;
                }

                // A failed conversion skips this match without writing any side key, so those
                // lists gain no entry for it.
                if (internalValue == null) {
                    continue;
                } else if (type == DataType.Type.DATE) {
                    // Dates are stored as epoch milliseconds under the property, with a UTC string
                    // alongside under the _utc key.
                    final long timestamp = ((Date) internalValue).getTime();
                    putResult(DateParser.formatUtc(timestamp), utcKey);
                    internalValue = timestamp;
                } else if (type == DataType.Type.CURRENCY) {
                    putResult(CurrencyParser.detectCurrency(match, PatternCache.cancellableLimit(context)), currencyKey);
                } else if (type == DataType.Type.IMAGE && node != null) {
                    // Alt is taken only from image nodes; other nodes add null so that entry still
                    // lines up with the property value. Srcset replaces any earlier map instead of
                    // appending.
                    if (ImageExtractor.isImage(node)) {
                        putResult(getTrimmedAttribute(node, "alt"), altKey);
                        Map<String, Object> srcsetMap = ImageExtractor.parseSrcset(node);
                        if (srcsetMap != null) {
                            data.getResult().put(srcsetKey, srcsetMap);
                        }
                    } else {
                        putResult(null, altKey);
                    }
                    addTitle(node);
                } else if (type == DataType.Type.URL && node != null) {
                    addTitle(node);

                    Element anchor;
                    // The anchor text is whitespace-collapsed and trimmed; a node with no anchor
                    // gets null to keep the text list in step.
                    if ((anchor = htmlSerializer.findAnchor(node)) != null) {
                        String text = htmlSerializer.getText(anchor);
                        if (text != null) {
                            text = whitespacePattern.replaceAll(text, " ").trim();
                        }
                        putResult(text, textKey);
                    } else {
                        putResult(null, textKey);
                    }
                }

                if (type != DataType.Type.STRING) {
                    // The source key keeps the raw match only when conversion changed it: a text
                    // "12.50" turned into a number is kept, while a value equal to the match
                    // stores null.
                    putResult(match.equals(internalValue) ? null : match, sourceKey);
                }

                putResult(internalValue, property);
            }
        }

        private void addTitle(Node node) {
            if (node instanceof Element) {
                // Non-element nodes still add a null title, keeping the title list index-aligned
                // with the property values.
                putResult(getTrimmedAttribute(node, "title"), titleKey);
            } else {
                putResult(null, titleKey);
            }
        }

        /**
         * The caller must pass an Element because of the cast. An absent attribute reads as an
         * empty string, so blank or missing both give null; otherwise entities are decoded.
         */
        private static String getTrimmedAttribute(Node node, String attribute) {
            String result;
            String value = ((Element) node).getAttribute(attribute).trim();
            if (value.isEmpty()) {
                result = null;
            } else {
                result = UrlUtils.decodeHtml(value);
            }
            return result;
        }

        /**
         * The first write stores the bare value, the second wraps both in a list, and later writes
         * append: "a", "b", "c" ends as ["a", "b", "c"].
         */
        void putResult(Object internalValue, String key) {
            if (data.getResult() == null) {
                data.setResult(new HashMap<String, Object>());
            }
            if (!data.getResult().containsKey(key)) {
                data.getResult().put(key, internalValue);
                return;
            }

            Object existingValue;
            // An existing collection, for example a list default, is appended to in place. A key
            // holding null becomes [null, newValue].
            if ((existingValue = data.getResult().get(key)) instanceof Collection) {
                ((Collection<Object>) existingValue).add(internalValue);
                return;
            }
            List<Object> collection = new ArrayList<>();
            collection.add(existingValue);
            collection.add(internalValue);
            data.getResult().put(key, collection);
        }
    }
}
