/*
 * Turns each crawl response into a Page through the API's page factory and reports whether
 * handling started. The returned future resolves to true once the page future succeeds, while a
 * PageResultCallback sharing this processor's wrotePage flag does the real work with the Page.
 * Without a sandCrawler, nothing is converted and false is returned.
 */
package com.syvifen.builder.api.crawler;

import crawl.PageProcessor;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.alnotix.glade.downloader.data.Response;

import crawl.CrawlRequest;
import crawl.CrawlStage;

import java.util.concurrent.LinkedBlockingQueue;

final class CrawlPageProcessor implements PageProcessor {
    final CrawlerApi api;
    private final CrawlerConfig config;
    private final LinkedBlockingQueue<CrawlerApi.Event> events;
    // Set once a page has been written, so later pages are preceded by a comma
    boolean wrotePage;

    CrawlPageProcessor(CrawlerApi api, CrawlerConfig config, LinkedBlockingQueue<CrawlerApi.Event> events) {
        this.api = api;
        this.config = config;
        this.events = events;
        wrotePage = false;
    }

    @Override
    public final ListenableFuture<Boolean> handleResponse(CrawlRequest crawlRequest, Response response) {
        // With no sandCrawler there is nowhere to report results or errors, so the response is
        // declined with false.
        if (api.sandCrawler == null) {
            return Futures.immediateFuture(false);
        }
        try {
            ListenableFuture<Page> future = api.pageFactory.crawlPage(crawlRequest, response);
            // The callback runs on whichever thread completes the page future, because of
            // directExecutor, and either stores the page or reports the failure.
            Futures.addCallback(future, new PageResultCallback(this, crawlRequest, config, events), MoreExecutors.directExecutor());
            // Maps any Page, including null, to true; a failed page future makes the returned
            // future fail as well rather than yield false.
            return Futures.transform(future, new Function<Page, Boolean>() {
                @Override
                public final Boolean apply(Page input) {
                    return true;
                }
            }, MoreExecutors.directExecutor());
        } catch (Exception e) {
            // Reached only when starting the conversion or registering the callback throws;
            // asynchronous failures go through the callback's onFailure instead.
            CrawlerApi.log.error("Could not convert page", e);
            api.sandCrawler.notifyListeners(crawlRequest, CrawlStage.ERROR, null, e);
            return Futures.<Boolean>immediateFuture(false);
        }
    }
}
