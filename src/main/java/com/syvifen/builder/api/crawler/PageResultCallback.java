package com.syvifen.builder.api.crawler;

import api.ScriptInjector;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.syvifen.builder.api.builder.ResultsTableRenderer;
import com.syvifen.builder.api.crawler.data.RunConfig;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;

import crawl.CrawlRequest;
import crawl.CrawlStage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

final class PageResultCallback implements FutureCallback<Page> {
    private CrawlerApiClosure3 parent;
    private final CrawlRequest request;
    private final CrawlerConfig config;
    private final LinkedBlockingQueue resultQueue;
    private static int[] rowFormatIndex;

    PageResultCallback(CrawlerApiClosure3 parent, CrawlRequest request, CrawlerConfig config, LinkedBlockingQueue resultQueue) {
        this.parent = parent;
        this.request = request;
        this.config = config;
        this.resultQueue = resultQueue;
    }

    public final void onFailure(Throwable error) {
        if (this.parent.api.sandCrawler == null) {
            return;
        }

        if (error instanceof RemotePageAuthException) {
            this.resultQueue.add(new CrawlerApi.Event(this.parent.api.activeBrowser(), "auth-fail", null));
            this.parent.api.pause();
            return;
        }
        this.parent.api.sandCrawler.notifyListeners(this.request, CrawlStage.ERROR, null, error);
    }

    public final void onSuccess(Page result) {
        Page page = result;
        PageResultCallback callback = this;
        if (this.parent.api.sandCrawler == null) {
            return;
        }

        if (page != null && page.getResults() != null && !page.getResults().isEmpty()) {
            try {
                CrawlerApi.access$800(this.parent.api, callback.config.getDestination(), page);
                this.parent.api.stats.getRows().addAndGet(page.getResults().size());
                if (this.parent.api.gzipWriter == null) {
                    return;
                }

                List rows;
                synchronized (this.parent.api.gzipWriter) {
                    if (this.parent.wroteRow) {
                        this.parent.api.gzipWriter.write(44);
                    }

                    this.parent.api.gzipWriter.write(CrawlerApi.access$500(this.parent.api).toJson(page));
                    this.parent.wroteRow = true;
                }

                rows = Lists.newArrayList();
                Iterator resultIterator = page.getResults().iterator();
                while (true) {
                    if (!resultIterator.hasNext()) {
                        return;
                    }
                    Map row = (Map) resultIterator.next();
                    switch (rowFormatOrdinals()[this.parent.api.runConfig.getRowFormat().ordinal()]) {
                        case 1:
                            List cells = Lists.newArrayList();
                            Iterator ioIterator = this.parent.api.schema.getOutputProperties().iterator();

                            while (ioIterator.hasNext()) {
                                StringBuilder html = new StringBuilder();
                                ConnectorVersion.IO io = (ConnectorVersion.IO) ioIterator.next();
                                ResultsTableRenderer.makeHTML(html, row, io);
                                cells.add(html.toString());
                            }

                            rows.add(cells);
                            int displayed = this.parent.api.rowCount.incrementAndGet();
                            if (displayed == this.parent.api.runConfig.getMaxDisplayedRows()) {
                                this.parent.api.rows.add(cells);
                                StringBuilder script = new StringBuilder();
                                this.parent.api.appendEvent(new CrawlerApi.Event(this.parent.api.activeBrowser(), "no-more-rows", null), script);
                                ScriptInjector.executeAsync(this.parent.api.activeBrowser(), script.toString());
                            } else if (displayed < this.parent.api.runConfig.getMaxDisplayedRows()) {
                                this.parent.api.rows.add(cells);
                            }
                            break;
                        case 2:
                            this.parent.api.rows.add(row);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                Logger logger = CrawlerApi.log;
                this.parent.api.sandCrawler.notifyListeners(callback.request, CrawlStage.ERROR, null, e);
            }
        } else {
            CrawlerApi.log.warn("NULL page returned");
            Page.ErrorType errorType = null;
            String message = null;
            if (page != null) {
                errorType = page.getErrorType();
                message = page.getError();
            }

            if (errorType == null) {
                errorType = Page.ErrorType.NoDataFoundException;
                message = "No rows were returned";
            }

            this.parent.api.sandCrawler.notifyListeners(callback.request, CrawlStage.FAILED_CONVERT, null, new Page.PageError(errorType, message));
        }

    }

    // Maps RowFormat ordinals to the switch cases above
    private static int[] rowFormatOrdinals() {
        int[] cached = rowFormatIndex;
        if (cached != null) {
            return cached;
        }
        int[] index = new int[RunConfig.RowFormat.values().length];
        try {
            index[RunConfig.RowFormat.HTML.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            index[RunConfig.RowFormat.JSON.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        return rowFormatIndex = index;
    }
}
