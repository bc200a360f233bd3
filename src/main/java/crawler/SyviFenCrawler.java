/*
 * Holds the state of one command-line crawl and does the per-page work. fetchPage looks up a
 * page's stored data by URL through the API query endpoint, with credentials appended. It writes
 * that data as a CSV row or a raw line of bytes, optionally POSTs it to a target, and reports
 * stages to the controller's listeners. fetchSchema loads the connector, then its latest version's
 * schema, for CSV output. The package-private fields scheduler, output, writer, crawlController,
 * schema and csvWriter are assigned by the launcher before pages are fetched.
 */
package crawler;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;
import com.syvifen.data.Connector;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.alnotix.glade.downloader.data.ResponseSupplier;

import java.beans.ConstructorProperties;
import java.io.OutputStream;
import java.io.Writer;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import crawl.Downloader;
import app.json.JsonCodec;
import app.codec.ByteSequence;
import util.UrlUtils;
import csv.CsvWriter;
import crawl.SandCrawler;
import crawl.CrawlRequest;
import crawl.CrawlStage;
import download.RequestExecutor;

public class SyviFenCrawler {
    final static Logger log = LoggerFactory.getLogger(SyviFenCrawler.class);

    /**
     * Appended after each raw record so the output holds one record per line.
     */
    private final static byte[] newline = new byte[]{'\n'};

    SandCrawler crawlController;
    String queryUrl;

    ConnectorVersion.Schema schema;

    OutputStream output;
    Writer writer;

    ScheduledExecutorService scheduler;
    /**
     * Used for both API queries and uploads. Its cached pool runs on daemon threads, so it does
     * not block JVM exit.
     */
    final Downloader downloader = new RequestExecutor(
                                         MoreExecutors.listeningDecorator(MoreExecutors.getExitingExecutorService(
                                                                                                                  (ThreadPoolExecutor)Executors.newCachedThreadPool())),
                                         60,
                                         60);

    CsvWriter csvWriter;

    /**
     * Ignores unknown JSON fields so that responses with extra properties still parse.
     */
    private final JsonCodec jsonCodec = (new JsonCodec()).ignoreUnknownProperties();

    /**
     * The GUID of the user
     */
    private final UUID userGuid;

    private final String apiKey;

    final CliCrawlerConfig config;
    final String apiRoot;

    /**
     * Builds queryUrl, then the encoded page URL, then the credentials, and sets the crawler's
     * user agent.
     */
    private Request buildRequest(final String url) {
        return applyUserAgent(new Request(appendCredentials(queryUrl + UrlUtils.encode(url))));
    }

    private static Request applyUserAgent(final Request request) {
        request.setUserAgent("dataportal.example/crawler");
        return request;
    }

    /**
     * Starts a query string if the URL has none. For example, `.../store/data/g` becomes
     * `...g?_user=<guid>&_apikey=<key>`, while a URL that already contains `?` gets `&_user=...`.
     * Only the key is URL-encoded.
     */
    private String appendCredentials(final String url) {
        if (url.indexOf('?') < 0) return url + '?' + "_user=" + userGuid + "&_apikey="
                                         + UrlUtils.encode(apiKey);
        return url + '&' + "_user=" + userGuid + "&_apikey=" + UrlUtils.encode(apiKey);
    }

    /**
     * Every returned future is already complete because each request blocks on get(). A download
     * failure returns true after being reported as ERROR; an interrupt, a non-200 status or a
     * failed upload returns false.
     */
    @SneakyThrows
    ListenableFuture<Boolean> fetchPage(final CrawlRequest req) {
        Response response;

        try {
            response = this.downloader.sendRequest(buildRequest(req.url)).get();
        } catch (final InterruptedException e) {
            return Futures.immediateFuture(false);
        } catch (final ExecutionException e) {
            // Failures after the controller has stopped are neither logged nor reported to
            // listeners.
            if (!crawlController.stopped) {
                final Throwable cause = e.getCause();
                log.error("Failed to get data for url {}", req.url, cause);
                crawlController.notifyListeners(req, CrawlStage.ERROR, null, cause);
            }

            return Futures.immediateFuture(true);
        }

        // The supplier is closed when this block exits, on every return path.
        try (final ResponseSupplier resp = response.supplier()) {

            if (response.getStatus() != 200) {
                log.error("Status {} for query url {}", response.getStatus(), req.url);
                crawlController.notifyListeners(req, CrawlStage.FAILED_CONVERT, null,
                                                new Page.PageError(Page.ErrorType.ServerErrorException,
                                                              "Target server returned status "
                                                              + response.getStatus()));

                return Futures.immediateFuture(false);
            }

            // CSV mode parses the body into a Page and writes one row through csvWriter. Otherwise
            // the raw body bytes and a newline go straight to output.
            if (this.config.getDestination() == CrawlerConfig.Destination.CSV) {
                this.csvWriter.writePages(new Page[]{jsonCodec.fromStream(resp.get(), Page.class)});
            } else {
                output.write(ByteSequence.concat(ByteStreams.toByteArray(resp.get()), newline));
            }

            // In CSV mode this pushes the row into the stream; raw mode wrote to output directly.
            writer.flush();

            if (this.config.getTargetUrl() == null) return Futures.immediateFuture(true);
            try {
                final byte[] data = ByteStreams.toByteArray(resp.get());
                final Request upload = new Request(this.config.getTargetUrl());
                upload.setMethod("POST");
                upload.setData(data);
                response = this.downloader.sendRequest(applyUserAgent(upload)).get();
            } catch (final InterruptedException e) {
                return Futures.immediateFuture(false);
            } catch (final ExecutionException e) {
                final Throwable cause = e.getCause();
                if (!crawlController.stopped) {
                    log.error("Failed to upload for url {}", req.url, cause);

                    crawlController.notifyListeners(
                                                    req,
                                                    CrawlStage.UPLOAD_FAILED,
                                                    null,
                                                    new Page.PageError(Page.ErrorType.ServerErrorException,
                                                                  "Webhook server request failed: "
                                                                  + cause.getMessage()));
                }

                return Futures.immediateFuture(false);
            }

            // The upload counts as accepted only on status 200 or 201.
            if (response.getStatus() != 200 && response.getStatus() != 201) {
                log.error("Status {} for upload for {}", response.getStatus(), req.url);
                crawlController.notifyListeners(
                                                req,
                                                CrawlStage.UPLOAD_FAILED,
                                                null,
                                                new Page.PageError(Page.ErrorType.ServerErrorException,
                                                              "Webhook server request failed: "
                                                              + response.getStatus()));
                return Futures.immediateFuture(false);
            }

            // Reached only after a successful upload. With no target, the method has already
            // returned true without this notification.
            crawlController.notifyListeners(req, CrawlStage.UPLOADED, null, null);
            return Futures.immediateFuture(true);
        }
    }

    /**
     * Makes two sequential GETs: first the connector under `store/data/{connectorGuid}`, then
     * `store/connectorVersion/{latestVersionGuid}/schema`. A non-200 status on either throws
     * RuntimeException, and checked exceptions from get() are rethrown unchecked.
     */
    @SneakyThrows
    public ConnectorVersion.Schema fetchSchema() {
        Response response;
        final String dataUrl = apiRoot + "store/data/" + config.getConnectorGuid();
        response = this.downloader.sendRequest(applyUserAgent(new Request(appendCredentials(dataUrl)))).get();
        if (response.getStatus() != 200) {
            throw new RuntimeException("Downloading data from dataportal.example returns HTTP status "
                                       + response.getStatus());
        }

        final Connector connector;

        try (final ResponseSupplier resp = response.supplier()) {
            connector = this.jsonCodec.fromStream(resp.get(), Connector.class);
        }


        response = this.downloader.sendRequest(applyUserAgent(new Request(appendCredentials(apiRoot
                                             + "store/connectorVersion/"
                                             + connector.getLatestVersionGuid() + "/schema")))).get();
        if (response.getStatus() != 200) {
            throw new RuntimeException("Downloading data from dataportal.example returns HTTP status "
                                       + response.getStatus());
        }

        try (final ResponseSupplier resp = response.supplier()) {
            return this.jsonCodec.fromStream(resp.get(), ConnectorVersion.Schema.class);
        }
    }

    /**
     * Names the parameters for bean tooling in declaration order; the config parameter is listed
     * as `rawConfig`.
     */
    @ConstructorProperties(
                           {
                               "userGuid", "apiKey", "rawConfig", "apiRoot"
                           })
    public SyviFenCrawler(final UUID userGuid, final String apiKey, final CliCrawlerConfig config,
        final String apiRoot) {
        this.userGuid = userGuid;
        this.apiKey = apiKey;
        this.config = config;
        this.apiRoot = apiRoot;
    }
}
