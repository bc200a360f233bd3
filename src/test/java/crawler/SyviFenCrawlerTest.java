/*
 * Drives full crawls against a local test site and a stub extraction API, both started once for
 * the class and shared by every test. Each test builds a crawler whose output, tab-separated log
 * and crawl database sit in a per-test temporary directory. crawl() wires it and waits on a latch
 * that the controller's completion runnable releases. Tests then read the output lines and the
 * log, resetting the shared site's request, extraction or failure records first where they depend
 * on them.
 */
package crawler;

import app.codec.KsonIo;
import com.google.common.base.Charsets;
import com.syvifen.builder.api.crawler.CrawlLogListener;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import crawl.CrawlListener;
import crawl.CrawlQueue;
import crawl.SandCrawler;
import csv.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.json.JsonCodec;
import stubs.ExtractionApiServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyviFenCrawlerTest {
    static CrawlTestSite site;
    static ExtractionApiServer api;
    static UUID connectorGuid;

    /**
     * A fresh directory per test; the resume test calls crawler() twice in one method, so both
     * crawls share this directory and the second finds the first run's database and output.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start(@TempDir Path shared) throws Exception {
        site = new CrawlTestSite();
        File connector = shared.resolve("connector.json").toFile();
        connectorGuid = site.writeConnector(connector);
        api = new ExtractionApiServer(0, List.of(connector));
    }

    @AfterAll
    static void stop() {
        api.stop();
        site.stop();
    }

    /** Sets up the crawler and its crawl controller as CrawlerMain does, and runs the crawl until it ends. */
    static CrawlQueue.State crawl(SyviFenCrawler crawler, CrawlListener extraListener, boolean waitForEnd) throws Exception {
        // Released by the CountDownRunnable installed as the controller's completion; awaited only
        // when waitForEnd is true.
        CountDownLatch latch = new CountDownLatch(1);
        // With API root R/ and connector GUID G, the two lines build
        // R/store/data/G/_query?input/webpage/url=.
        crawler.queryUrl = crawler.apiRoot + "store/data/" + crawler.config.getConnectorGuid();
        crawler.queryUrl += "/_query?input/webpage/url=";
        crawler.scheduler = Executors.newScheduledThreadPool(crawler.config.getConnections());
        // Opened in append mode, so a second crawl into the same directory adds lines after a
        // stopped first run's instead of truncating them.
        crawler.output = new FileOutputStream(crawler.config.getOutputFile(), true);
        crawler.writer = new OutputStreamWriter(crawler.output, Charsets.UTF_8);
        crawler.crawlController = new SandCrawler(crawler.scheduler, (request, response) -> crawler.fetchPage(request),
                crawler.downloader, KsonIo.buildSettings(crawler.config), crawler.config.getDbDirFile(), 5);
        crawler.crawlController.completion = new CountDownRunnable(crawler, latch);
        crawler.crawlController.listeners.add(new CrawlLogListener(
                new OutputStreamWriter(new FileOutputStream(crawler.config.getLogFile()), Charsets.UTF_8)));
        if (extraListener != null) crawler.crawlController.listeners.add(extraListener);
        // start() reports NEW on an empty database directory and RESUMED when an earlier run left
        // one behind, as the tests assert.
        CrawlQueue.State state = crawler.crawlController.start();
        // In CSV mode the header is written only for a NEW crawl, so a resumed crawl appending to
        // the same file adds no second header.
        if (crawler.config.getDestination() == CrawlerConfig.Destination.CSV) {
            crawler.schema = crawler.fetchSchema();
            crawler.csvWriter = new CsvWriter(crawler.writer, crawler.schema);
            if (state == CrawlQueue.State.NEW) crawler.csvWriter.writeHeader();
        }
        crawler.crawlController.enqueueSeeds();
        // Without waitForEnd the method returns at once, and the caller must stop the crawl and
        // shut down the scheduler itself, as the resume test does.
        if (waitForEnd) assertTrue(latch.await(60, TimeUnit.SECONDS), "crawl did not end");
        return state;
    }

    SyviFenCrawler crawler(CrawlerConfig.Destination destination) {
        CliCrawlerConfig config = site.crawlerConfig(connectorGuid);
        config.setDestination(destination);
        config.setOutputFile(dir.resolve("out").toString());
        config.setLogFile(dir.resolve("crawl.tsv").toString());
        config.setDbDir(dir.resolve("db").toString());
        config.setDbDirFile(dir.resolve("db").toFile());
        return new SyviFenCrawler(UUID.randomUUID(), "key", config, "http://localhost:" + api.getPort() + "/");
    }

    List<String> lines(String name) throws Exception {
        return Files.readAllLines(dir.resolve(name));
    }

    @Test
    void crawlWritesJsonLinesHonoursRobotsAndLogsEachStage() throws Exception {
        site.requests.clear();
        SyviFenCrawler crawler = crawler(CrawlerConfig.Destination.JSON);
        assertEquals(CrawlQueue.State.NEW, crawl(crawler, null, true));

        List<String> out = lines("out");
        assertEquals(CrawlTestSite.DATA_PAGES.size(), out.size());
        assertEquals(site.urls(CrawlTestSite.DATA_PAGES), site.checkedPageUrls(out));

        assertFalse(site.requests.contains("/private/list"));
        String log = String.join("\n", lines("crawl.tsv"));
        for (String stage : List.of("LINK", "QUEUE", "CONVERT", "ROBOTS_DISALLOWED")) {
            assertTrue(log.contains("\t" + stage + "\t"), stage);
        }
        // The disallowed URL gets its own ROBOTS_DISALLOWED log line, with -1 in the field before
        // the URL.
        assertTrue(log.contains("\tROBOTS_DISALLOWED\t-1\t" + site.url("/private/list") + "\t"));
    }

    @Test
    void csvDestinationWritesSchemaHeaderAndRows() throws Exception {
        crawl(crawler(CrawlerConfig.Destination.CSV), null, true);
        List<String> out = lines("out");
        assertEquals(CrawlTestSite.CSV_HEADER, out.get(0));
        // Rows are compared as sorted sets because pages finish in no fixed order; only the header
        // has a fixed place.
        assertEquals(new TreeSet<>(site.expectedCsvRows()), new TreeSet<>(out.subList(1, out.size())));
    }

    @Test
    void stoppedCrawlResumesWithoutFetchingDonePagesAgain() throws Exception {
        site.requests.clear();
        SyviFenCrawler first = crawler(CrawlerConfig.Destination.JSON);
        CountDownLatch stopped = new CountDownLatch(1);
        crawl(first, new StopAfterFirstConvert(first, stopped), false);
        assertTrue(stopped.await(60, TimeUnit.SECONDS));
        // After a half-second pause the scheduler is shut down and the output closed; exactly one
        // page line must have been written by then.
        Thread.sleep(500);
        first.scheduler.shutdownNow();
        first.output.close();
        List<String> done = lines("out");
        assertEquals(1, done.size());
        // The finished page's URL is read from its JSON line, skipping unknown fields, and turned
        // into a site path to look for in the second crawl's requests.
        String donePath = site.path(new JsonCodec().ignoreUnknownProperties().parseAs(done.get(0), Page.class).getPageUrl());

        site.requests.clear();
        // A new crawler on the same directory finds the database, so start() reports RESUMED.
        assertEquals(CrawlQueue.State.RESUMED, crawl(crawler(CrawlerConfig.Destination.JSON), null, true));
        assertFalse(site.requests.contains(donePath), site.requests.toString());
        assertEquals(site.urls(CrawlTestSite.DATA_PAGES), site.checkedPageUrls(lines("out")));
    }

    @Test
    void dataPageTheApiCannotExtractIsRetriedUpToItsLimitAndLoggedAsFailed() throws Exception {
        site.extractions.clear();
        // The finally block clears the forced failure so later tests on the shared site extract
        // /item/2 normally.
        site.failExtraction.add("/item/2");
        try {
            crawl(crawler(CrawlerConfig.Destination.JSON), null, true);
        } finally {
            site.failExtraction.clear();
        }
        // The trailing tab keeps log lines for URLs that merely start with /item/2 from being
        // counted.
        long failures = lines("crawl.tsv").stream()
                .filter(line -> line.contains("\tFAILED_CONVERT\t") && line.contains(site.url("/item/2") + "\t")).count();
        // Six logged failures match six extraction requests for that page, and only that page is
        // missing from the output.
        assertEquals(6, failures);
        assertEquals(6, site.extractionRequests("/item/2"));
        assertEquals(CrawlTestSite.DATA_PAGES.size() - 1, lines("out").size());
    }

    static final class StopAfterFirstConvert implements CrawlListener {
        final SyviFenCrawler crawler;
        final CountDownLatch stopped;

        StopAfterFirstConvert(SyviFenCrawler crawler, CountDownLatch stopped) {
            this.crawler = crawler;
            this.stopped = stopped;
        }

        @Override
        public void onEvent(crawl.CrawlRequest request, crawl.CrawlStage stage, crawl.CrawlRequest parent, Throwable error) {
            // The latch count acts as a once-only flag: after the first CONVERT opens it, later
            // events do nothing.
            if (stage == crawl.CrawlStage.CONVERT && stopped.getCount() > 0) {
                crawler.crawlController.stop(false);
                stopped.countDown();
            }
        }

        @Override
        public void onStop() {
        }
    }
}
