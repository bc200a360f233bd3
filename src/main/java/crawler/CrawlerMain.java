/*
 * Runs a headless command-line crawl. The two arguments after `-crawl` are read as a crawler
 * config file and an auth config file; the crawler config is then validated and completed before
 * the crawler is built. A background thread opens the output and wires a crawl controller whose
 * page processor hands each request to the crawler. That thread then blocks on a latch until
 * completion. A shutdown hook stops the controller and closes file output if the JVM exits first.
 * Each failure path and the end of the crawl stop the headless UI.
 */
package crawler;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.api.crawler.CrawlLogListener;
import com.syvifen.builder.bootstrap.ui.HeadlessUI;
import com.syvifen.builder.commandline.data.AuthConfig;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.alnotix.glade.downloader.data.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import crawl.PageProcessor;
import app.ui.BrowserManager;
import app.codec.KsonIo;
import crawl.CrawlConfig;
import crawl.SandCrawler;
import crawl.CrawlRequest;
import crawl.CrawlQueue;
import csv.CsvWriter;

import lombok.SneakyThrows;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlerMain {
    private static final Logger log = LoggerFactory.getLogger(CrawlerMain.class);


    /**
     * Stops the headless UI as well as logging, so each caller just returns after calling it.
     */
    private static void printUsage() {
        log.error("Usage: -crawl {crawler-config-json-file} {auth-config-json-file}\n"
                  + "For more detailed instructions please see:- http://support.dataportal.example/knowledgebase/articles/325728");

        HeadlessUI.getInstance().stop();
    }

    public static void startCrawl(final String[] args, final BundleContext bc) {
        // Arguments before `-crawl` are ignored. With {"x","-crawl","a.json","b.json"}, index is 1
        // and the length must be 4. If `-crawl` is absent, index is -1, so exactly two arguments
        // pass and are read as the two paths.
        final int index = Arrays.asList(args).indexOf("-crawl");
        // Joined to paths such as `store/data/` with no separator added, so any trailing slash
        // must come from the property itself.
        final String apiRoot = bc.getProperty("browser.api.url");
        if (args.length != index + 3) {
            printUsage();
            return;
        }

        final CliCrawlerConfig conf;
        try {
            final File crawlConfigFile = new File(args[index + 1]);
            if (!crawlConfigFile.exists()) {
                log.error("crawler config json file does not exist!");
                printUsage();
                return;
            } else {
                // Parse errors land in the catch below, which logs the message and prints usage.
                conf =
                    BrowserManager.getJsonCodec().fromStream(new FileInputStream(crawlConfigFile), CliCrawlerConfig.class);
            }
        } catch (final Exception e) {
            log.error("Error: " + e.getMessage());
            printUsage();
            return;
        }

        // Checks set a flag instead of returning at once, so every problem is logged before usage
        // is printed a single time.
        try {
            boolean error = false;
            // More than 10 is rejected because this value later sizes the scheduler's thread pool.
            if (conf.getConnections() > 10) {
                log.error("crawler config json specifies more(" + conf.getConnections()
                              + ") the maximum allowable(10) concurrent connections");

                error = true;
            }

            if (conf.getConnectorGuid() == null) {
                log.error("please specify a \"connectorGuid\" in the crawler config json");
                error = true;
            }

            // Without a dbDir a fresh temp directory is used. deleteOnExit can only remove it if
            // it is empty by then.
            if (Strings.isNullOrEmpty(conf.getDbDir())) {
                final File tempDir = Files.createTempDir();
                conf.setDbDir(tempDir.getAbsolutePath());
                conf.setDbDirFile(tempDir);
                tempDir.deleteOnExit();
            } else {
                try {
                    conf.setDbDirFile(new File(conf.getDbDir()));
                    if (!conf.getDbDirFile().exists()) conf.getDbDirFile().mkdirs();
                } catch (final Exception e) {
                    log.error("problem with dbDir specified in crawler config json file, error:- "
                              + e.getMessage());
                    error = true;
                }
            }

            // The target is optional; when set, fetchPage also POSTs each page's data to it.
            if (!Strings.isNullOrEmpty(conf.getTarget())) {
                try {
                    conf.setTargetUrl(new URL(conf.getTarget()));
                } catch (final Exception e) {
                    log.error("problem with target url specified"
                              + " in crawler config json file, error:- " + e.getMessage());
                    error = true;
                }
            }

            // The exception only routes control into the shared catch, and its message is never
            // shown.
            if (error) throw new IllegalArgumentException();
        } catch (final Exception e) {
            printUsage();
            return;
        }

        final AuthConfig authConf;
        try {
            final File authConfigFile = new File(args[index + 2]);
            if (!authConfigFile.exists()) {
                log.error("auth config json file does not exist!");
                printUsage();
                return;
            } else {
                authConf =
                    BrowserManager.getJsonCodec().fromStream(new FileInputStream(authConfigFile), AuthConfig.class);
            }
        } catch (final Exception e) {
            log.error("Error: " + e.getMessage());
            printUsage();
            return;
        }

        // Only identity, credentials, config and API root are set here. The scheduler, output,
        // writer and controller are filled in by the crawl thread below.
        final SyviFenCrawler crawler =
            new SyviFenCrawler(authConf.getUserGuid(), authConf.getApiKey(), conf, apiRoot);

        // The null check skips cleanup when the JVM exits before the crawl thread has built the
        // controller. Standard output is never closed.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            @SneakyThrows
			public void run() {
                if (crawler.crawlController != null) {
                    crawler.crawlController.stop(false);
                    crawler.scheduler.shutdownNow();
                    if (crawler.output != null && crawler.output != System.out) crawler.output.close();
                }
            }
        });

        // The crawl runs on its own thread so startCrawl returns at once. This thread owns the
        // latch and stops the UI when it is done.
        new Thread(new Runnable() {
            @Override
			public void run() {
                CountDownLatch latch;

                // Produces `apiRoot + store/data/{connectorGuid}/_query?input/webpage/url=`.
                // buildRequest appends each encoded page URL to it, and because it already
                // contains `?`, credentials are joined with `&`.
                crawler.queryUrl = crawler.apiRoot + "store/data/" + crawler.config.getConnectorGuid();
                crawler.queryUrl += "/_query?input/webpage/url=";

                final CrawlConfig crawlConfigTemplate = KsonIo.buildSettings(crawler.config);

                // Pool size comes from the connections setting, which is capped at 10 above. The
                // exiting wrapper uses daemon threads so the pool does not keep the JVM alive.
                crawler.scheduler =
                    MoreExecutors.getExitingScheduledExecutorService((ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(crawler.config.getConnections()));

                latch = new CountDownLatch(1);
                try {
                    // Without an outputFile, results go to standard output. Otherwise the file is
                    // created along with its parent directories and opened in append mode, so
                    // earlier content is kept.
                    if (crawler.config.getOutputFile() == null) {
                        crawler.output = System.out;
                    } else {
                        final File file = new File(crawler.config.getOutputFile());
                        final File parent = file.getParentFile();
                        if (parent != null) parent.mkdirs();
                        Files.touch(file);
                        crawler.output =
                            new FileOutputStream(crawler.config.getOutputFile(), true);
                    }

                    // Wraps the same stream that fetchPage writes raw bytes to. fetchPage flushes
                    // it after each page.
                    crawler.writer = new OutputStreamWriter(crawler.output, Charsets.UTF_8);

                    // The response passed to the processor is not used; fetchPage issues its own
                    // API request for the page URL.
                    crawler.crawlController =
                        new SandCrawler(crawler.scheduler, new PageProcessor() {
                            @Override
                            public ListenableFuture<Boolean> handleResponse(final CrawlRequest request,
                                    final Response response) {
                                return crawler.fetchPage(request);
                            }

                        }, crawler.downloader, crawlConfigTemplate,
                                        crawler.config.getDbDirFile(), 5);

                    // Must be set before start, so completion both releases the latch awaited
                    // below and shuts the scheduler down.
                    crawler.crawlController.completion = new CountDownRunnable(crawler, latch);

                    // Unlike the output file, the log file is opened without append, so each run
                    // truncates it.
                    if (!Strings.isNullOrEmpty(crawler.config.getLogFile())) {
                        Files.touch(new File(crawler.config.getLogFile()));
                        final OutputStream logStream =
                            new BufferedOutputStream(new FileOutputStream(new File(crawler.config.getLogFile())));
                        final Writer logWriter = new OutputStreamWriter(logStream, Charsets.UTF_8);
                        crawler.crawlController.listeners.add(new CrawlLogListener(logWriter));
                    }


                    // The header is written only when the queue state is NEW, since the output
                    // file is opened for append.
                    final CrawlQueue.State state = crawler.crawlController.start();

                    // The schema and csvWriter must exist before seeds are enqueued, because
                    // fetchPage uses csvWriter for every page in CSV mode.
                    if (crawler.config.getDestination() == CrawlerConfig.Destination.CSV) {
                        crawler.schema = crawler.fetchSchema();
                        crawler.csvWriter = new CsvWriter(crawler.writer, crawler.schema);

                        if (state == CrawlQueue.State.NEW) {
                            crawler.csvWriter.writeHeader();
                        }
                    }

                    SyviFenCrawler.log.error("Crawl starting");
                    crawler.crawlController.enqueueSeeds();
                    try {
                        // Waits for the completion callback. An interrupt ends the wait early and
                        // falls through to closing the output.
                        latch.await();
                    } catch (final InterruptedException e) {
                    }

                    if (crawler.output != System.out) crawler.output.close();
                    SyviFenCrawler.log.error("Crawl finished");
                } catch (final Exception e) {
                    // Setup or crawl failures are logged by message only, and the UI is stopped
                    // below in either case.
                    SyviFenCrawler.log.error("Crawler had a problem:- {}", e.getMessage());
                }
                HeadlessUI.getInstance().stop();
            }
        }).start();
    }
}
