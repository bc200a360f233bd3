/*
 * Produces a Page for each crawl request in one of two ways, chosen by CrawlerConfig.isLocal. A
 * local crawl parses the already downloaded response into a DOM and runs the compiled scraper over
 * it. A remote crawl ignores that response and queries the connector's data store for the page
 * URL, decoding the JSON reply into a Page. Remote requests share one CookieManager that accepts
 * all cookies and is filled by CrawlCookieRefresher on the SWT display thread, at construction and
 * on each refreshCrawlCookies call. Errors come back as failed futures, and a 401 or 403 reply
 * becomes a RemotePageAuthException.
 */
package com.syvifen.builder.api.crawler;

import crawl.Downloader;

import dom.DomLoader;
import app.dom.HttpHeader;

import app.json.JsonCodec;

import app.table.TableNormalizerFilter;

import app.ui.BrowserManager;

import util.UrlUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.api.builder.Parser;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Scraper;
import com.alnotix.glade.downloader.data.HeaderEntry;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.alnotix.glade.downloader.data.ResponseSupplier;

import crawl.CrawlRequest;

import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

import org.eclipse.swt.browser.Browser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PageCrawlFutureFactory {
    private CrawlerConfig crawlerConfig;
    private List<String> fieldNames;
    private Downloader connectorDownloader;
    private CompiledScraper scraper;
    private Browser browser;
    /**
     * One manager is shared by every store query, so the cookies copied from the browser are sent
     * with each request.
     */
    final CookieManager cookieManager;
    JsonCodec jsonCodec = new JsonCodec();

    PageCrawlFutureFactory(CrawlerConfig crawlerConfig, List<String> fieldNames, Downloader connectorDownloader, Browser browser, CompiledScraper scraper) {
        this.crawlerConfig = crawlerConfig;
        this.fieldNames = fieldNames;
        this.connectorDownloader = connectorDownloader;
        this.scraper = scraper;
        this.cookieManager = new CookieManager();
        this.browser = browser;
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        refreshCrawlCookies();
    }

    public void refreshCrawlCookies() {
        // syncExec blocks until the refresher has run on the display thread, so the cookies are in
        // place when this returns.
        this.browser.getDisplay().syncExec(new CrawlCookieRefresher(this));
    }

    /**
     * The response is only read for local crawls; remote crawls fetch the page again by URL.
     */
    public ListenableFuture<Page> crawlPage(CrawlRequest request, Response response) {
        try {
            ListenableFuture<Page> future;
            if (this.crawlerConfig.isLocal()) {
                future = this.parsePage(request, response, this.fieldNames);
            } else {
                future = this.fetchPage(request);
            }
            return future;
        } catch (Exception e) {
            // Synchronous errors, such as a malformed base URL rethrown through SneakyThrows,
            // become a failed future, so callers see a single failure path.
            return Futures.immediateFailedFuture(e);
        }
    }

    @SneakyThrows
    private ListenableFuture<Page> fetchPage(CrawlRequest request) {
        URL baseUrl = new URL(BrowserManager.getInstance().apiBaseUrl);
        // The leading slash makes the path absolute, so only the scheme, host and port of the base
        // URL are kept; the page URL is encoded as the single query value.
        URL queryUrl = new URL(baseUrl, "/store/data/" + this.crawlerConfig.getConnectorGuid() + "/_query?input/webpage/url=" + UrlUtils.encode(request.url));
        Request pageRequest = new Request(queryUrl);
        pageRequest.setCookieManager(this.cookieManager);
        ListenableFuture<Response> responseFuture = this.connectorDownloader.sendRequest(pageRequest);
        return Futures.transformAsync(responseFuture, new AsyncFunction<Response, Page>() {
            private ListenableFuture<Page> toPage(Response response) throws Exception {
                // try-with-resources closes the supplier on every path, including the auth failure
                // and a JSON decode error.
                try (ResponseSupplier supplier = response.supplier()) {
                    // Auth replies become a typed exception, so PageResultCallback can pause the
                    // crawl instead of reporting a page error.
                    if (response.getStatus() == 401 || response.getStatus() == 403) {
                        response.clearContent();
                        return Futures.immediateFailedFuture(new RemotePageAuthException());
                    }
                    // Every other status is decoded as Page JSON; if decoding throws,
                    // transformAsync fails the returned future with that exception.
                    return Futures.immediateFuture(BrowserManager.getJsonCodec().fromStream(supplier.get(), Page.class));
                }
            }

            @Override
            public final ListenableFuture<Page> apply(Response input) throws Exception {
                return toPage(input);
            }
        }, MoreExecutors.directExecutor());
    }

    private ListenableFuture<Page> parsePage(CrawlRequest request, Response response, Collection<String> fields) {
        try {
            // The body is read with the charset that DomLoader detects from the response and its
            // headers, which are adapted lazily from HeaderEntry to HttpHeader.
            Document document = DomLoader.parse(new InputSource(new InputStreamReader(response.supplier().get(), DomLoader.detectCharset(response.supplier(), Lists.transform(response.getHeader(), new Function<HeaderEntry, HttpHeader>() {
                @Override
                public final HttpHeader apply(HeaderEntry entry) {
                    return new HttpHeader(entry.getKey(), entry.getValue());
                }
            })))), true, new TableNormalizerFilter());
            Parser parser = new Parser();
            UUID connectorGuid = this.crawlerConfig.getConnectorGuid();
            // Parsing runs on the calling thread, so its result is wrapped in an already completed
            // future.
            return Futures.immediateFuture(parser.makePage(connectorGuid, null, this.scraper, request.url, null, document, 0, fields, Scraper.QueryType.HTML));
        } catch (Throwable e) {
            return Futures.immediateFailedFuture(e);
        }
    }

}
