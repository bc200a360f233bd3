/*
 * Receives each converted Page and fans it out. A page with rows is written to the configured
 * destination and counted in the API's row statistics. It is then appended to a shared gzip JSON
 * stream, and its rows are added one by one to the API's display rows in HTML or JSON form. A page
 * without rows and each failure is reported to the sandCrawler's listeners, except an auth
 * failure, which queues an auth-fail event and pauses the API. Both callbacks do nothing once the
 * API's sandCrawler is null.
 */
package com.syvifen.builder.api.crawler;

import api.ScriptInjector;

import app.ui.BrowserManager;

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

final class PageResultCallback implements FutureCallback<Page> {
    private CrawlPageProcessor processor;
    private final CrawlRequest request;
    private final CrawlerConfig config;
    private final LinkedBlockingQueue<CrawlerApi.Event> events;
    /**
     * Lazily built cache from RowFormat ordinal to switch case number, with 0 for any format that
     * has no case.
     */
    private static int[] rowFormatIndex;

    PageResultCallback(CrawlPageProcessor processor, CrawlRequest request, CrawlerConfig config, LinkedBlockingQueue<CrawlerApi.Event> events) {
        this.processor = processor;
        this.request = request;
        this.config = config;
        this.events = events;
    }

    public final void onFailure(Throwable error) {
        if (this.processor.api.sandCrawler == null) {
            return;
        }

        // An auth failure is not reported as a page error; the browser is told through the event
        // queue, and the API is paused.
        if (error instanceof RemotePageAuthException) {
            this.events.add(new CrawlerApi.Event(this.processor.api.activeBrowser(), "auth-fail", null));
            this.processor.api.pause();
            return;
        }
        this.processor.api.sandCrawler.notifyListeners(this.request, CrawlStage.ERROR, null, error);
    }

    public final void onSuccess(Page page) {
        if (this.processor.api.sandCrawler == null) {
            return;
        }

        if (page != null && page.getResults() != null && !page.getResults().isEmpty()) {
            try {
                // The destination write and the row count happen before the gzipWriter check, so
                // they apply even with no gzip stream; a null writer also skips the display rows.
                CrawlerApi.writePage(this.processor.api, this.config.getDestination(), page);
                this.processor.api.stats.getRows().addAndGet(page.getResults().size());
                if (this.processor.api.gzipWriter == null) {
                    return;
                }

                // Locking the writer makes the comma check, the write and the flag update one
                // step; for example, the first page writes its object and sets the flag, and the
                // second writes a comma and then its object.
                synchronized (this.processor.api.gzipWriter) {
                    if (this.processor.wrotePage) {
                        this.processor.api.gzipWriter.write(',');
                    }

                    this.processor.api.gzipWriter.write(BrowserManager.getJsonCodec().toJson(page));
                    this.processor.wrotePage = true;
                }

                Iterator<Map<String, Object>> resultIterator = page.getResults().iterator();
                while (true) {
                    if (!resultIterator.hasNext()) {
                        return;
                    }
                    Map<String, Object> row = resultIterator.next();
                    // HTML maps to case 1 and JSON to case 2; any other format falls to default,
                    // and the row is ignored.
                    switch (rowFormatOrdinals()[this.processor.api.runConfig.getRowFormat().ordinal()]) {
                        case 1:
                            List<String> cells = Lists.newArrayList();
                            Iterator<ConnectorVersion.IO> ioIterator = this.processor.api.schema.getOutputProperties().iterator();

                            while (ioIterator.hasNext()) {
                                StringBuilder html = new StringBuilder();
                                ConnectorVersion.IO io = ioIterator.next();
                                // One HTML cell is built per schema output property, in the order
                                // of the properties.
                                ResultsTableRenderer.makeHTML(html, row, io);
                                cells.add(html.toString());
                            }

                            // rowCount counts HTML rows across all pages; with a maximum of 3,
                            // rows 1 to 3 are added, the third also sends no-more-rows to the
                            // browser, and row 4 onward is dropped.
                            int displayed = this.processor.api.rowCount.incrementAndGet();
                            if (displayed == this.processor.api.runConfig.getMaxDisplayedRows()) {
                                this.processor.api.rows.add(cells);
                                StringBuilder script = new StringBuilder();
                                this.processor.api.appendEvent(new CrawlerApi.Event(this.processor.api.activeBrowser(), "no-more-rows", null), script);
                                ScriptInjector.executeAsync(this.processor.api.activeBrowser(), script.toString());
                            } else if (displayed < this.processor.api.runConfig.getMaxDisplayedRows()) {
                                this.processor.api.rows.add(cells);
                            }
                            break;
                        case 2:
                            // JSON rows are added as the raw map, with no display limit and no
                            // rowCount update.
                            this.processor.api.rows.add(row);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                // A failure while writing or rendering is reported as a page error; rows already
                // added stay in place.
                this.processor.api.sandCrawler.notifyListeners(this.request, CrawlStage.ERROR, null, e);
            }
        } else {
            CrawlerApi.log.warn("NULL page returned");
            // Here the page is null or has no rows; its own error is reported if it has one.
            Page.ErrorType errorType = null;
            String message = null;
            if (page != null) {
                errorType = page.getErrorType();
                message = page.getError();
            }

            // Without an error type, the default is used, and any message the page carried is
            // replaced.
            if (errorType == null) {
                errorType = Page.ErrorType.NoDataFoundException;
                message = "No rows were returned";
            }

            this.processor.api.sandCrawler.notifyListeners(this.request, CrawlStage.FAILED_CONVERT, null, new Page.PageError(errorType, message));
        }

    }

    // Maps RowFormat ordinals to the switch cases above
    private static int[] rowFormatOrdinals() {
        // Concurrent callers may each build the array, but every build has the same contents.
        int[] cached = rowFormatIndex;
        if (cached != null) {
            return cached;
        }
        int[] index = new int[RunConfig.RowFormat.values().length];
        try {
            // NoSuchFieldError is swallowed, so a RowFormat lacking the constant leaves that slot
            // at 0.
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
