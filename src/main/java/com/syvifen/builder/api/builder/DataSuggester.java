/*
 * Suggests result fields from a page by sampling the scraper's result nodes and running a generic
 * extraction over them. guessData finds the nodes, serializes the first ten into one HTML string,
 * each wrapped in an element marked with the io-guess-data-wrapper class and, for table parts, the
 * ancestor tags needed to keep them valid. That string is reparsed on a single background thread,
 * a path region is built over the marked wrappers, and each child of the resulting extractor view
 * becomes a ResultField with its rows as example selections. Results arrive through a
 * ListenableFuture.
 */
package com.syvifen.builder.api.builder;

import html.HtmlSerializer;

import request.RequestContext;

import pages.NodeFinder;

import dom.DomLoader;

import xpath.XPathCompiler;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.XPathType;

import api.GuessNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import groups.Extractor;
import groups.Holder;
import groups.PageScraper;

import xmlutil.TimeoutCheck;
import xmlutil.XPathUtils;

import xpath.XPath;

public class DataSuggester {

    /**
     * Single worker thread, so extraction runs execute one at a time in submission order.
     */
    private ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    private HtmlSerializer htmlSerializer;

    /**
     * Passed to the RequestContext of every extraction run.
     */
    private static long timeout = 3000000000L;

    public DataSuggester() {
        new XPathCompiler();
        htmlSerializer = new HtmlSerializer();
    }

    /**
     * Builds the sample markup on the caller's thread and returns a future whose extraction runs
     * on the executor.
     */
    public ListenableFuture<List<ResultField>> guessData(Document document, String url, CompiledScraper scraper) {
        try {
            // Finds up to 100 result nodes, of which only the first ten are sampled below.
            NodeList list = NodeFinder.findNodes(document, scraper, 100, RequestContext.DEFAULT);
            StringBuilder builder = new StringBuilder("<div>");
            for (int i = 0; i < Math.min(10, list.getLength()); i++) {
                Node node = list.item(i);
                // With a result regexp, the wrapper is chosen from the node's first element child,
                // defaulting to div when it has none.
                if (scraper.getResultRegexp() != null) {
                    String tag = "div";
                    NodeList childNodes = node.getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node child;
                        if ((child = childNodes.item(j)).getNodeType() == Node.ELEMENT_NODE) {
                            tag = child.getLocalName();
                            break;
                        }
                    }
                    String[] tags;
                    // A child tag without table ancestors still gets a div wrapper, so tags is
                    // never empty below. Example: a first child td gives table, tbody, tr,
                    // producing <table><tbody><tr
                    // class="io-guess-data-wrapper">...</tr></tbody></table>.
                    if ((tags = wrapperTagsFor(tag)).length == 0) {
                        tags = new String[] { "div" };
                    }
                    for (int j = 0; j < tags.length - 1; j++) {
                        builder.append("<" + tags[j] + ">");
                    }
                    // Only the innermost wrapper carries the marker class that the extraction path
                    // matches.
                    builder.append("<" + tags[tags.length - 1] + " class=\"io-guess-data-wrapper\">");
                    builder.append(htmlSerializer.toHtml(node));
                    builder.append("</" + tags[tags.length - 1] + ">");
                    for (int j = tags.length - 2; j >= 0; j--) {
                        builder.append("</" + tags[j] + ">");
                    }
                } else {
                    // Without a regexp, the node's own tag is repeated as the marked wrapper: a tr
                    // node becomes <table><tbody><tr
                    // class="io-guess-data-wrapper">...</tr></tbody></table>, while a div node
                    // gets no extra ancestors.
                    String[] tags = wrapperTagsFor(node.getLocalName());
                    for (int j = 0; j < tags.length; j++) {
                        builder.append("<" + tags[j] + ">");
                    }
                    builder.append("<" + node.getLocalName() + " class=\"io-guess-data-wrapper\">");
                    builder.append(htmlSerializer.toHtml(node));
                    builder.append("</" + node.getLocalName() + ">");
                    for (int j = tags.length - 1; j >= 0; j--) {
                        builder.append("</" + tags[j] + ">");
                    }
                }
            }
            builder.append("</div>");
            final String html = builder.toString();

            return executor.submit(new Callable<List<ResultField>>() {

                private List<ResultField> extract() {
                    RequestContext context = new RequestContext(timeout);
                    // The sample markup is reparsed with the JavaScript-disabled flag set to
                    // false.
                    Document document = DomLoader.parse(html, false);
                    Holder holder = new Holder();
                    PageScraper.ScraperBuilder scraperBuilder = PageScraper.builder();
                    scraperBuilder.url = url;
                    scraperBuilder.timeoutCheck = new TimeoutCheck(context);
                    scraperBuilder.document = document;
                    PageScraper pageScraper = new PageScraper(scraperBuilder);
                    // Three-step path whose last step matches any element carrying the wrapper
                    // class added above.
                    step.Step[] steps = new step.Step[3];
                    steps[0] = XPath.EMPTY;
                    steps[1] = XPath.NOTHING;
                    XPath.ElementStep.ElementStepBuilder stepBuilder = XPath.elementBuilder("*");
                    String[] classes = { "io-guess-data-wrapper" };
                    stepBuilder.classes = Optional.fromNullable(ImmutableList.copyOf(classes));
                    steps[2] = stepBuilder.build();
                    XPath xpath = XPath.of(steps);
                    Element documentElement = pageScraper.document.getDocumentElement();
                    // The region spans the nodes the path selects from the reparsed document and
                    // shares the page scraper's generalizer.
                    PageScraper.PathRegion region = new PageScraper.PathRegion(pageScraper, pageScraper.document,
                            XPathUtils.selectNodes(documentElement, xpath.toString()), pageScraper.generalizer, xpath);
                    Extractor.ExtractorBuilder extractorBuilder = Extractor.builder();
                    extractorBuilder.source = pageScraper.url;
                    extractorBuilder.timeoutCheck = pageScraper.timeoutCheck;
                    extractorBuilder.region = region;
                    extractorBuilder.generalizer = pageScraper.generalizer;
                    Extractor extractor = extractorBuilder.build();
                    // Each child of this view becomes one suggested field.
                    GuessNode result = new Holder.ExtractorView(holder, extractor);
                    List<ResultField> fields = new ArrayList<ResultField>();
                    for (GuessNode child : result.getChildren()) {
                        ResultField field;
                        (field = new ResultField()).setXpath(child.getXPath());
                        field.setProperty(child.getProperty());
                        field.setType(child.getType());
                        // Every suggestion gets XPath type TEXTSET; its value type comes from the
                        // child.
                        field.setXpathType(XPathType.TEXTSET);
                        List<Selection> examples = new ArrayList<Selection>();
                        // Each non-null value of every row becomes one example Selection tied to
                        // the child's XPath; empty rows and null values add nothing.
                        for (List<String> rowValues : child.getRows()) {
                            if (!rowValues.isEmpty()) {
                                for (int j = 0; j < rowValues.size(); j++) {
                                    if (rowValues.get(j) != null) {
                                        Selection selection;
                                        (selection = new Selection()).setSelectedHTML(rowValues.get(j));
                                        selection.setXpaths(Arrays.asList(new String[] { child.getXPath()
                                                .toString() }));
                                        examples.add(selection);
                                    }
                                }
                            }
                        }
                        field.setExamples(examples);
                        fields.add(field);
                    }
                    return fields;
                }

                @Override
                public final List<ResultField> call() {
                    return extract();
                }
            });
        } catch (Exception e) {
            // Exceptions while finding or serializing nodes are returned as a failed future rather
            // than thrown.
            return Futures.immediateFailedFuture(e);
        }
    }

    // Ancestor tags that keep a table fragment valid once it is wrapped.
    private static String[] wrapperTagsFor(String tagName) {
        // Each case confirms the hash match with equals, so only these exact lowercase names
        // return ancestors and any other name gets an empty array; tagName must not be null, since
        // hashCode is called on it.
        String name = tagName;
        switch (tagName.hashCode()) {
        case 110157846:
            if (name.equals("tbody")) {
                return new String[] { "table" };
            }
            break;
        case 110277346:
            if (name.equals("tfoot")) {
                return new String[] { "table" };
            }
            break;
        case 110326868:
            if (name.equals("thead")) {
                return new String[] { "table" };
            }
            break;
        // Example: tr needs table and tbody, while td and th also need tr; tags are listed
        // outermost first so callers open them in order and close them in reverse.
        case 3710:
            if (name.equals("tr")) {
                return new String[] { "table", "tbody" };
            }
            break;
        case 3696:
            if (name.equals("td")) {
                return new String[] { "table", "tbody", "tr" };
            }
            break;
        case 3700:
            if (name.equals("th")) {
                return new String[] { "table", "tbody", "tr" };
            }
            break;
        }
        return new String[0];
    }
}
