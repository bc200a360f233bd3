/*
 * Fetches one crawl request and turns the page into new work. run sends the download on the
 * crawler's executor, and FetchCallback calls back into processResponse. That method parses the
 * HTML and first checks for a canonical link that points elsewhere. Next, enqueueLinks picks which
 * a, frame and iframe targets to enqueue. Last, the page goes to the page processor if it matches
 * the data pattern. The crawler, with its config, store, robots cache and listeners, is state
 * shared by every task. notifyEvent and completeRequest are the exits the callbacks use.
 */
package crawl;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.alnotix.glade.downloader.data.HeaderEntry;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;


import java.beans.ConstructorProperties;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.dom.HtmlDocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PageFetchTask implements Runnable {


    /**
     * Splits a URL at the start of its query string
     */
    private static final Pattern QUERY_PATTERN = Pattern.compile("\\?");

    /**
     * The crawl request to process
     */
    private final CrawlRequest crawlRequest;
    /**
     * The object that handles pages fetched from the network.
     */
    final PageProcessor pageProcessor;
    /**
     * Scale of the value computed for plain links in enqueueLinks; shallower links get larger
     * values, up to this number.
     */
    private float delayFactor = 10f;
    /**
     * The parent sand crawler, who ultimately kicked off this request
     */
    final SandCrawler sandCrawler;
    static final Logger LOG = LoggerFactory.getLogger(PageFetchTask.class);

    @Override
    public void run() {
        // Increments the crawler's shared active counter before any work or failure path runs.
        sandCrawler.activeCount.incrementAndGet();
        CrawlRequest request = crawlRequest;
        try {
            // Only the download URL is escaped; request.url keeps its spaces and is the one used
            // later for link resolution and pattern checks.
            String url = request.url.replace(" ", "%20");

            notifyEvent(request, CrawlStage.FETCH, null, null);
            // constructing the download request
            Request fetchRequest = new Request(url);

            // setting supported content types
            fetchRequest.setContentTypePattern(SandCrawler.htmlPattern);

            // One cookie manager is shared by every request of this crawler.
            fetchRequest.setCookieManager(sandCrawler.cookies);

            // setting user agent
            fetchRequest.setUserAgent(sandCrawler.config.userAgent);

            // setting HTTP headers
            fetchRequest.setHeaders(Arrays.asList(new HeaderEntry("Accept", "text/html"), new HeaderEntry("Accept-Language", "en-US,en;q=0.5")));

            // downloading content using Glade HTTP client
            Futures.addCallback(sandCrawler.downloader.sendRequest(fetchRequest), new FetchCallback(this, request), sandCrawler.executor);
        } catch (Exception e) {
            // A failure while building or sending the request still completes it, so the store
            // marks it done and a drain is scheduled.
            LOG.error("Exception", e);
            notifyEvent(request, CrawlStage.ERROR, null, e);
            completeRequest(request);
        }
    }

    private static String stripFragment(String url) {
        return url.split("#")[0];
    }

    /**
     * Returns a future whose result ProcessCallback and LinkProcessCallback interpret. Pages that
     * finish here are marked complete in the store before an immediate true is returned. A parse
     * failure is thrown to FetchCallback, which reports it.
     */
    final ListenableFuture<Boolean> processResponse(final CrawlRequest request, Response response) throws Exception {
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(XmlViolationPolicy.ALLOW);
        builder.setIgnoringComments(true);
        builder.setXmlPolicy(XmlViolationPolicy.ALTER_INFOSET);
        // ALTER_INFOSET makes the parser adjust content that is not valid XML instead of rejecting
        // the page.
        Document doc = builder.parse(response.supplier().get());
        NodeList links = doc.getElementsByTagName("link");
        for (int i = 0; i < links.getLength(); i++) {
            Element linkDom = (Element) links.item(i);
            if (Objects.equal("canonical", linkDom.getAttribute("rel"))) {
                try {
                    String link = new URL(new URL(request.url), linkDom.getAttribute("href")).toString();
                    String strippedLink = stripFragment(link);
                    String strippedUrl = stripFragment(request.url);
                    if (!Objects.equal(strippedLink, strippedUrl)) { // If this page contains a "canonical" link and we are looking at a different URL, enqueue the link
                        // The canonical target is enqueued at the same depth, with
                        // request.backlinks passed as the fourth argument.
                        sandCrawler.enqueue(request, link, request.depth, request.backlinks);
                        // Unless ignoreCanonical is set, the page is finished here, with no links
                        // followed and no processing. Otherwise the loop goes on and the page is
                        // handled normally.
                        if (!sandCrawler.config.ignoreCanonical) {
                            sandCrawler.store.markComplete(request);
                            return Futures.immediateFuture(true);
                        }
                    }
                } catch (MalformedURLException e) {
                    // a canonical link that is no URL is skipped
                }
            }
        }
        // Links are collected only below maxDepth and only from pages that match crawlUrlRegexp.
        if ((request.depth < sandCrawler.config.maxDepth) && sandCrawler.config.crawlUrlRegexp.matcher(request.url).find()) {
            enqueueLinks(doc, "a", "href", request);
            enqueueLinks(doc, "frame", "src", request);
            enqueueLinks(doc, "iframe", "src", request);
        }

        // Data pages go to the page processor. ProcessCallback later marks them complete or
        // requeues them, so nothing is marked here.
        if (sandCrawler.config.dataUrlRegexp.matcher(request.url).find()) {
            ListenableFuture<Boolean> result = pageProcessor.handleResponse(request, response);
            Futures.addCallback(result, new ProcessCallback(this, request), MoreExecutors.directExecutor());
            return result;
        }
        sandCrawler.store.markComplete(request);
        return Futures.immediateFuture(true);
    }

    /**
     * Collects the distinct followable targets of one tag and attribute, then enqueues each at
     * depth + 1. SneakyThrows lets URLEncoder's checked exception escape unchecked.
     */
    @SneakyThrows
    private void enqueueLinks(Document doc, String tagName, String attributeName, final CrawlRequest request) {
        NodeList linkDoms = doc.getElementsByTagName(tagName);
        URL requestUrl;
        try {
            // A malformed page URL aborts link collection with a RuntimeException, which reaches
            // FetchCallback's handler.
            requestUrl = new URL(request.url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        // The set drops duplicate targets, so each link is enqueued once per call.
        HashSet<String> links = new HashSet<>(linkDoms.getLength());
        for (int i = 0; i < linkDoms.getLength(); i++) {
            Element link = (Element) linkDoms.item(i);
            String originalHref = link.getAttribute(attributeName).trim();
            // URL fragments per "AJAX Crawling" guidelines
            Matcher matchFragmentAjaxUrl = Pattern.compile("#!(.*)").matcher(originalHref);
            if (matchFragmentAjaxUrl.find()) {
                final int indexOfQuestionMark = originalHref.indexOf('?');
                final char firstUrlParamSeparator = (indexOfQuestionMark >= 0 ? '&' : '?');
                originalHref = originalHref.substring(0, matchFragmentAjaxUrl.start()) + firstUrlParamSeparator + "_escaped_fragment_=" + URLEncoder.encode(matchFragmentAjaxUrl.group(1), "UTF-8");
            }
            String href = originalHref;
            // Skips javascript: links and links that are only a fragment.
            if (!href.toLowerCase().startsWith("javascript:") && !href.startsWith("#")) {
                if (href.startsWith("?")) {
                    // href="?foo=bar" case
                    href = QUERY_PATTERN.split(request.url)[0] + href;
                } else {
                    try {
                        href = new URL(requestUrl, href).toString();
                    } catch (MalformedURLException | DOMException e) {
                        // Targets that cannot be resolved are skipped silently.
                        continue;
                    }
                }
                final boolean followLink;
                // Non-http results such as mailto: are dropped; the prefix test also admits https.
                if (!href.startsWith("http")) {
                    followLink = false;
                } else if (matchesProcessPattern(href)) {
                    followLink = true;
                } else {
                    final CrawlConfig config = this.sandCrawler.config;
                    // A target disallowed by robots rules is recorded in the store as crawled,
                    // with depth -1, and reported to the listeners. It is then not followed.
                    if (!config.ignoreRobots && !sandCrawler.robots.isAllowed(href)) {
                        final CrawlRequest disallowedRequest = new CrawlRequest(href, -1);
                        if (sandCrawler.store.connection == null) {
                            throw new RuntimeException("Queue not initialised, please run init()");
                        }
                        sandCrawler.store.insertCrawledRef(CrawlQueue.hashUrl(disallowedRequest));
                        this.sandCrawler.notifyListeners(disallowedRequest, CrawlStage.ROBOTS_DISALLOWED, null, null);
                        followLink = false;
                    } else {
                        // Otherwise a target is followed when it misses noCrawlUrlRegexp (if one
                        // is set) and matches crawlUrlRegexp.
                        followLink = (this.sandCrawler.config.noCrawlUrlRegexp == null || !this.sandCrawler.config.noCrawlUrlRegexp.matcher(href).find())
                                && this.sandCrawler.config.crawlUrlRegexp.matcher(href).find();
                    }
                }
                if (followLink) {
                    links.add(href);
                }
            }
        }
        for (String link : links) {
            // The fourth argument is 1000000 for data links. It is 1 when maxDepth is 0, which
            // avoids a division by zero. Otherwise it is delayFactor*(maxDepth-depth)/maxDepth,
            // truncated: with maxDepth 5 and depth 2 it is 10*3/5 = 6.
            int currentDepth = request.depth + 1;
            sandCrawler
                    .enqueue(request, link, currentDepth, matchesProcessPattern(link)
                            ? 1000000 : sandCrawler.config.maxDepth == 0 ? 1 : (int) (delayFactor * ((float) (sandCrawler.config.maxDepth - currentDepth) / sandCrawler.config.maxDepth)));
        }
    }

    private boolean matchesProcessPattern(String link) {
        return this.sandCrawler.config.dataUrlRegexp.matcher(link).find();
    }

    /**
     * Listeners are called in turn on the calling thread; an exception from one stops the rest and
     * propagates.
     */
    void notifyEvent(CrawlRequest request, CrawlStage stage, CrawlRequest parent, Throwable t) {
        for (CrawlListener listener : sandCrawler.listeners) {
            listener.onEvent(request, stage, parent, t);
        }
    }

    /**
     * Marks the request complete before scheduling the drain, so the store already shows it as
     * done when the drain is requested.
     */
    public final void completeRequest(CrawlRequest request) {
        sandCrawler.store.markComplete(request);
        sandCrawler.scheduleDrain();
    }

    /**
     * Creates a new instance of PageFetchTask
     */
    @ConstructorProperties({"sandCrawler", "crawlRequest", "pageProcessor"})
    public PageFetchTask(SandCrawler sandCrawler, CrawlRequest crawlRequest, PageProcessor pageProcessor) {
        this.sandCrawler = sandCrawler;
        this.crawlRequest = crawlRequest;
        this.pageProcessor = pageProcessor;
    }


}
