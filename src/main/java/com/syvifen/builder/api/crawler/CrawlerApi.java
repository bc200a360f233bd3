/*
 * Drives a local crawl from a browser tab. setup compiles the scraper and derives a default crawl
 * configuration from example pages. run builds and validates the crawl settings, opens the
 * compressed pages file and the optional log and output files, then starts a SandCrawler; stop
 * tears all of it down. Progress reaches the page through a queue of Event objects that a
 * scheduled task drains once a second, batching each browser's events into one script of
 * CustomEvent dispatches. run relies on the schema, connector GUID and default configuration that
 * setup stores.
 */
package com.syvifen.builder.api.crawler;

import app.regex.RegexPattern;

import app.json.JsonCodec;

import app.ui.BrowserTab;

import app.codec.KsonIo;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.api.crawler.data.RunConfig;
import com.syvifen.builder.api.crawler.data.Stats;
import com.syvifen.builder.bootstrap.utils.FileUtils;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import com.syvifen.data.Page;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.WebQueryConfiguration;

import app.ui.CloseGuard;
import api.ScriptInjector;

import compiler.ScraperCompiler;

import crawl.CrawlConfig;
import crawl.SandCrawler;

import csv.CsvWriter;

import util.UrlUtils;

import urlpattern.UrlPatternGenerator;

import java.beans.ConstructorProperties;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import app.ui.BrowserManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlerApi {
  static final Logger log = LoggerFactory.getLogger(CrawlerApi.class);
  /**
   * Monitor shared by pause and the static writePage, so page writes and pause flag changes never
   * run at the same time. The empty array serves only as an object to lock on.
   */
  final Object lock = new Object[0];
  /**
   * Set under lock by pause; resume reads it without the lock and clears it in its finally block.
   */
  boolean paused = false;
  Writer outputWriter;
  CsvWriter csvWriter;
  BufferedOutputStream outputStream;
  private ScheduledExecutorService executor;
  private Writer logWriter;
  private CompiledScraper compiledScraper;
  private CrawlerConfig defaultConfig;
  RunConfig runConfig;
  private BrowserTab browserTab;
  private Browser primaryBrowser;
  private Browser secondaryBrowser;
  /**
   * Temporary gzip file holding the DataView JSON for the current run. It is deleted when a new
   * run starts or the tab navigates, and set to null if writing its footer fails.
   */
  File pagesFile;
  private BufferedOutputStream logStream;
  /**
   * MD5 of the compressed bytes, updated by the DigestOutputStream beneath gzipWriter as the bytes
   * reach pagesFile.
   */
  MessageDigest digest;
  BufferedWriter gzipWriter;
  /**
   * Closing bracket plus the tail of the sample DataView JSON, written by stop to complete
   * pagesFile.
   */
  private String footer;
  private ScheduledFuture<?> refreshTask;
  /**
   * Last stats JSON sent, so flushEvents emits a stats event only when the serialised stats
   * change.
   */
  private String lastStatsJson;
  ConnectorVersion.Schema schema;
  /**
   * Pending events for the pages. It is null outside a run, which makes flushEvents return at
   * once.
   */
  private LinkedBlockingQueue<Event> eventQueue;
  private long startTime;
  Stats stats;
  /**
   * Rows collected for the next tick. resetRows sets it to null once rowCount reaches runConfig's
   * maximum number of displayed rows.
   */
  Queue<Object> rows;
  private Queue<String> logLines;
  PageCrawlFutureFactory pageFactory;
  SandCrawler sandCrawler;
  AtomicInteger rowCount;
  private UUID connectorGuid;
  
  public CrawlerApi(final BrowserTab browserTab, final Browser primaryBrowser, final Browser secondaryBrowser) {
    this.runConfig = new RunConfig();
    this.browserTab = browserTab;
    this.primaryBrowser = primaryBrowser;
    this.secondaryBrowser = secondaryBrowser;
    // Reports true only while no crawl is running, that is while sandCrawler is null.
    this.browserTab.addCloseGuard(new CloseGuard() {
      @Override
      public final boolean isLeaf() {
        if (CrawlerApi.this.sandCrawler == null) {
          return true;
        }
        return false;
      }
    });
    this.browserTab.addLocationListener(new LocationListener() {
      @Override
      public final void changing(final LocationEvent event) {
      }
      
      @Override
      public final void changed(final LocationEvent event) {
        // Any completed navigation of the tab stops the crawl and deletes the temporary pages
        // file.
        CrawlerApi.this.stop();
        if (CrawlerApi.this.pagesFile != null) {
          CrawlerApi.this.pagesFile.delete();
        }
      }
    });
  }
  
  /**
   * Stores the connector GUID and schema and compiles the extraction when a query configuration is
   * given. When example pages are given, it derives defaultConfig and sends it to the active
   * browser at once as a default-config event. It returns the current defaultConfig, which stays
   * unchanged if no uncompiled configuration is passed.
   */
  public CrawlerConfig setup(final UUID connectorGuid, final ConnectorVersion.Schema schema, final WebQueryConfiguration queryConfig, final WebQueryUncompiledConfiguration uncompiledQueryConfig) {
    this.connectorGuid = connectorGuid;
    if (queryConfig != null) {
      try {
        this.compiledScraper = new ScraperCompiler().compile(queryConfig.getExtraction());
      }
      catch (RuntimeException e) {
        // Compilation failures reach the caller wrapped in a new RuntimeException.
        throw new RuntimeException(e);
      }
    }
    this.schema = schema;
    if (uncompiledQueryConfig != null) {
      this.defaultConfig = this.formConfig(uncompiledQueryConfig);
      final StringBuilder sb = new StringBuilder();
      this.appendEvent(new Event(this.activeBrowser(), "default-config", this.defaultConfig), sb);
      // The script is executed directly rather than queued, because eventQueue exists only during
      // run.
      ScriptInjector.executeAsync(this.activeBrowser(), sb.toString());
    }
    return this.defaultConfig;
  }
  
  /**
   * Each example page URL becomes a start URL, and the same URL list yields one data-URL pattern
   * and one crawl-URL template. Duplicate example URLs collapse into one start URL because the
   * sets are HashSets. Fixed defaults follow: pause 1, maximum depth 10, three connections and CSV
   * output.
   */
  public CrawlerConfig formConfig(final WebQueryUncompiledConfiguration uncompiledQueryConfig) {
    final CrawlerConfig config = new CrawlerConfig();
    config.setStartUrls(new HashSet<String>());
    config.setDataTemplate(new HashSet<String>());
    config.setCrawlTemplate(new HashSet<String>());
    for (final Page example : uncompiledQueryConfig.getPageExamples()) {
      config.getStartUrls().add(example.getPageUrl());
    }
    // A lazy view over the examples, read by the two pattern generators below.
    final List<String> urls = Lists.transform(uncompiledQueryConfig.getPageExamples(), new Function<Page, String>() {
      @Override
      public String apply(final Page input) {
        return input.getPageUrl();
      }
    });
    config.getDataTemplate().add(UrlPatternGenerator.generatePattern(urls));
    config.getCrawlTemplate().add(UrlPatternGenerator.fromUrlList(urls));
    config.setPause(1);
    config.setMaxDepth(10);
    config.setConnections(3);
    config.setDestination(CrawlerConfig.Destination.CSV);
    return config;
  }
  
  /**
   * Shows a save dialog on the UI thread, filtered to .tsv files. The future yields the chosen
   * path, or null if the user cancels, as SWT's FileDialog.open returns.
   */
  public ListenableFuture<String> chooseLogFile() {
    return BrowserManager.runOnUiThread(new Callable<String>() {
      @Override
      public String call() {
        final FileDialog dialog = new FileDialog(CrawlerApi.this.activeBrowser().getShell(), SWT.SAVE);
        dialog.setOverwrite(true);
        dialog.setFilterExtensions(new String[] { "*.tsv" });
        return dialog.open();
      }
    });
  }
  
  public ListenableFuture<String> chooseOutputFile() {
    return BrowserManager.runOnUiThread(new Callable<String>() {
      @Override
      public String call() {
        final FileDialog dialog = new FileDialog(CrawlerApi.this.activeBrowser().getShell(), SWT.SAVE);
        dialog.setOverwrite(true);
        dialog.setFilterExtensions(new String[] { "*.*" });
        return dialog.open();
      }
    });
  }
  
  public String suggest(final List<String> urls) {
    return UrlPatternGenerator.generatePattern(urls);
  }
  
  public ListenableFuture<Boolean> saveLocally(final String message, final String title) {
    return BrowserManager.runOnUiThread(new SaveLocallyDialog(this, message, title));
  }
  
  public ListenableFuture<Boolean> getFile() {
    return BrowserManager.runOnUiThread(new DataViewFileScript(this));
  }
  
  /**
   * Does nothing while a crawl runs. In simple mode only the start URLs, depth, output file and
   * destination come from config; everything else comes from a deep copy of defaultConfig. In
   * advanced mode the caller's object itself is modified. Either way the result is marked
   * non-local and given the connector GUID before the user picks a .json path.
   */
  public void export(final CrawlerConfig config) {
    if (this.sandCrawler != null) {
      return;
    }
    final CrawlerConfig toExport;
    if (config.isAdvancedMode()) {
      toExport = config;
    }
    else {
      toExport = BrowserManager.getJsonCodec().deepCopy(this.defaultConfig);
      toExport.setStartUrls(config.getStartUrls());
      toExport.setMaxDepth(config.getMaxDepth());
      toExport.setOutputFile(config.getOutputFile());
      toExport.setDestination(config.getDestination());
    }
    toExport.setLocal(false);
    toExport.setConnectorGuid(this.connectorGuid);
    final ListenableFuture<String> path = BrowserManager.runOnUiThread(new Callable<String>() {
      @Override
      public String call() {
        final FileDialog dialog = new FileDialog(CrawlerApi.this.activeBrowser().getShell(), SWT.SAVE);
        dialog.setOverwrite(true);
        dialog.setFilterExtensions(new String[] { "*.json" });
        return dialog.open();
      }
    });
    // The JSON is written when the dialog's future completes, on the completing thread because of
    // the direct executor. The result is true on success and null on cancel or error.
    Futures.transform(path, new Function<String, Boolean>() {
      @Override
      public Boolean apply(final String input) {
        return this.writeJson(input);
      }
      
      private Boolean writeJson(final String path) {
        if (path == null) {
          return null;
        }
        try {
          final JsonCodec json = new JsonCodec();
          // A private codec instance gives indented output without changing the settings of the
          // shared codec.
          json.mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
          Files.write(json.toJson(toExport), new File(path), Charsets.UTF_8);
          return true;
        }
        catch (Exception e) {
          CrawlerApi.log.error("Error", e);
          return null;
        }
      }
    }, MoreExecutors.directExecutor());
  }
  
  /**
   * Replaces the run settings, such as the displayed-row limit, before starting.
   */
  public void runWithConfig(CrawlerConfig config, final RunConfig runConfig) {
    this.runConfig = runConfig;
    this.run(config);
  }
  
  /**
   * Starts a crawl unless one is already running. The steps run in this order: resolve a
   * simple-mode config against defaultConfig, build and validate the crawler settings, reset
   * per-run state, then open the pages file and the optional log and output files. It then
   * schedules the once-a-second flush and starts the crawler. Any exception is logged, sent as an
   * error event and followed by stop, which releases whatever was opened so far.
   */
  public void run(CrawlerConfig config) {
    if (this.sandCrawler != null) {
      return;
    }
    try {
      if (!config.isAdvancedMode()) {
        final CrawlerConfig simpleConfig = BrowserManager.getJsonCodec().deepCopy(this.defaultConfig);
        simpleConfig.setStartUrls(config.getStartUrls());
        simpleConfig.setMaxDepth(config.getMaxDepth());
        simpleConfig.setOutputFile(config.getOutputFile());
        simpleConfig.setDestination(config.getDestination());
        // Unlike export, simple mode here keeps the caller's local flag.
        simpleConfig.setLocal(config.isLocal());
        config = simpleConfig;
      }
      config.setConnectorGuid(this.connectorGuid);
      final CrawlConfig crawlConfig = KsonIo.buildSettings(config);
      final String err = this.validate(crawlConfig);
      // A fresh queue for each run. The completion callback captures this local reference rather
      // than the field.
      final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
      this.eventQueue = events;
      // On validation failure the error event is queued before stop is called, and stop flushes it
      // to the page as its first step.
      if (err != null) {
        events.add(new Event(this.activeBrowser(), "error", err));
        this.stop();
        return;
      }
      this.paused = false;
      this.rowCount = new AtomicInteger();
      // With rowCount just reset to 0, rows gets a new queue whenever the display limit is above
      // zero.
      this.resetRows();
      this.logLines = new LinkedBlockingQueue<String>();
      if (this.pagesFile != null) {
        this.pagesFile.delete();
      }
      this.pagesFile = File.createTempFile("pages", "jsons");
      // deleteOnExit covers runs that are never restarted or navigated away from.
      this.pagesFile.deleteOnExit();
      this.digest = MessageDigest.getInstance("MD5");
      // Layers, from the outside in: UTF-8 text, buffering, gzip, MD5 digest, then the file. The
      // digest therefore covers the compressed bytes exactly as they are written to disk.
      this.gzipWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new DigestOutputStream(Files.asByteSink(this.pagesFile).openStream(), this.digest)), Charsets.UTF_8));
      final DataView sampleView = new DataView();
      final DataView.DataTile dataTile = new DataView.DataTile();
      dataTile.setSchemas(Collections.singletonMap(this.connectorGuid, this.schema));
      dataTile.setType(DataView.DataTileType.CRAWLER);
      final DataView.QueryResult sampleResults = new DataView.QueryResult();
      sampleResults.setPages(Collections.emptyList());
      dataTile.setResults(Arrays.asList(sampleResults));
      sampleView.setTiles(Arrays.asList(dataTile));
      // Split the empty view's JSON at its empty pages array: pages are streamed in between, the rest is written on stop
      final String sampleViewJson = BrowserManager.getJsonCodec().toJson(sampleView);
      // The brackets are quoted, so they are matched literally. Part 0 is the text before the
      // first "[]", and part 1 runs from there to the next occurrence, if any.
      final String[] sampleViewParts = sampleViewJson.split(RegexPattern.quote("[]"));
      this.gzipWriter.write(sampleViewParts[0]);
      // Reinstates the opening bracket. Pages are appended after it, and the footer supplies the
      // closing bracket.
      this.gzipWriter.write('[');
      this.footer = new StringBuilder().append("]").append(sampleViewParts[1]).toString();
      crawlConfig.userAgent = WebQueryConfiguration.LOCAL_CRAWLER_USER_AGENT;
      this.stats = new Stats();
      final List<String> urlColumns = Lists.newArrayList();
      // Names of the schema outputs typed URL, passed to the page factory.
      for (final ConnectorVersion.IO io : this.schema.getOutputProperties()) {
        if (io.getType() == DataType.Type.URL) {
          urlColumns.add(io.getName());
        }
      }
      // The log file is opened only when a path is given; otherwise logWriter stays null, as stop
      // clears it after every run. FileOutputStream truncates any existing content.
      if (config.getLogFile() != null && !config.getLogFile().isEmpty()) {
        final File logFile = new File(config.getLogFile());
        Files.touch(logFile);
        this.logStream = new BufferedOutputStream(new FileOutputStream(logFile));
        this.logWriter = new OutputStreamWriter(this.logStream, Charsets.UTF_8);
      }
      // Each line is also queued in logLines and sent in the next logs event.
      final CrawlLogListener logListener = new CrawlLogListener(this.logWriter) {
        @Override
        protected final void writeLine(final String line) {
          CrawlerApi.this.logLines.add(line);
        }
      };
      // For CSV a header derived from the schema is written. Any other destination gets the schema
      // as one JSON line, and writePage then adds one line per page. The flush makes the header
      // reach the file before the first page.
      if (config.getOutputFile() != null && !config.getOutputFile().isEmpty()) {
        final File file = new File(config.getOutputFile());
        this.outputStream = new BufferedOutputStream(new FileOutputStream(file));
        this.outputWriter = new OutputStreamWriter(this.outputStream, Charsets.UTF_8);
        if (config.getDestination() == CrawlerConfig.Destination.CSV) {
          this.csvWriter = new CsvWriter(this.outputWriter, this.schema);
          this.csvWriter.writeHeader();
        }
        else {
          BrowserManager.getJsonCodec().writeTo(this.schema, this.outputStream);
          this.outputWriter.append('\n');
        }
        this.outputWriter.flush();
      }
      else {
        // With both null, writePage skips output and stop skips closing.
        this.outputStream = null;
        this.outputWriter = null;
      }
      final List<String> cols = Lists.newArrayList();
      for (final ConnectorVersion.IO io : this.schema.getOutputProperties()) {
        cols.add(io.getName());
      }
      events.add(new Event(this.activeBrowser(), "cols", cols));
      // The crawler's thread pool, sized by the settings' thread count. Guava's exiting wrapper
      // makes its threads daemons, so they do not block JVM exit.
      this.executor = MoreExecutors.getExitingScheduledExecutorService((ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(crawlConfig.threadCount));
      final CrawlStatsListener statsListener = new CrawlStatsListener(this.stats);
      this.pageFactory = new PageCrawlFutureFactory(config, urlColumns, BrowserManager.getFetchExecutor(), this.activeBrowser(), this.compiledScraper);
      final CrawlPageProcessor processor = new CrawlPageProcessor(this, config, events);
      // Cancels any refresh task left from an earlier run, so only one flush loop ticks.
      if (this.refreshTask != null) {
        this.refreshTask.cancel(true);
      }
      // Drains events every second after a one-second delay, on the shared scheduler rather than
      // the crawl pool.
      this.refreshTask = BrowserManager.getScheduler().scheduleWithFixedDelay(new Runnable() {
        @Override
        public final void run() {
          CrawlerApi.this.flushEvents();
        }
      }, 1L, 1L, TimeUnit.SECONDS);
      final File baseDir = new File(FileUtils.getUserStorageDirectory(), "crawldb");
      // A random integer suffix gives each run its own crawl database file name; the integer may
      // be negative.
      final File dbFile = new File(baseDir, "crawler-" + new Random().nextInt());
      this.sandCrawler = new SandCrawler(this.executor, processor, BrowserManager.getFetchExecutor(), crawlConfig, dbFile, 5);
      this.sandCrawler.listeners.add(logListener);
      this.sandCrawler.listeners.add(statsListener);
      // When the crawler finishes, this only queues a stop event for the page; closing the files
      // is left to stop.
      this.sandCrawler.completion = new Runnable() {
        @Override
        public final void run() {
          events.add(new Event(CrawlerApi.this.activeBrowser(), "stop", null));
        }
      };
      // The reference point for the elapsed time that flushEvents adds to the stats.
      this.startTime = System.currentTimeMillis();
      this.sandCrawler.start();
      this.sandCrawler.enqueueSeeds();
    }
    catch (Exception e) {
      CrawlerApi.log.error("crawling error", e);
      final String message = new StringBuilder().append("There was an error: ").append(e).toString();
      // The failure may come before eventQueue is assigned, so a queue is created to carry the
      // error to stop's flush.
      if (this.eventQueue == null) {
        this.eventQueue = new LinkedBlockingQueue<Event>();
      }
      this.eventQueue.add(new Event(this.activeBrowser(), "error", message));
      this.stop();
    }
  }
  
  /**
   * With a limit of 100, rowCount 99 gets a fresh queue, while rowCount 100 makes rows null, so no
   * more rows are shown. A null rowCount, before any run, always gets a queue.
   */
  private void resetRows() {
    if (this.rowCount == null || this.rowCount.get() < this.runConfig.getMaxDisplayedRows()) {
      this.rows = new LinkedBlockingQueue<Object>();
    }
    else {
      this.rows = null;
    }
  }
  
  @SneakyThrows
  private void flushEvents() {
    if (this.eventQueue == null) {
      return;
    }
    if (this.stats != null) {
      final String statsJson = BrowserManager.getJsonCodec().toJson(this.stats);
      if (!Objects.equals(this.lastStatsJson, statsJson)) {
        this.lastStatsJson = statsJson;
        final Map<String, Object> statsMap = BrowserManager.getJsonCodec().parse(statsJson);
        // Time is added only to the parsed map, never to the compared JSON, so elapsed time alone
        // never triggers a stats event.
        statsMap.put("time", System.currentTimeMillis() - this.startTime);
        if (this.primaryBrowser != null) {
          this.eventQueue.add(new Event(this.primaryBrowser, "stats", statsMap));
        }
        this.eventQueue.add(new Event(this.secondaryBrowser, "stats", statsMap));
      }
    }
    if (this.rows != null && this.rows.size() > 0) {
      // The queue itself becomes the event data and is serialised later in this call; resetRows
      // then gives later rows a fresh queue.
      this.eventQueue.add(new Event(this.secondaryBrowser, "rows", this.rows));
    }
    this.resetRows();
    if (this.logLines != null && this.logLines.size() > 0) {
      this.eventQueue.add(new Event(this.secondaryBrowser, "logs", this.logLines));
    }
    this.logLines = new LinkedBlockingQueue<String>();
    final Map<Browser, StringBuilder> scripts = Maps.newHashMap();
    Event event;
    // Within one browser, events keep their queue order; the order of scripts across browsers
    // follows the HashMap and is not fixed.
    while ((event = this.eventQueue.poll()) != null) {
      StringBuilder sb = scripts.get(event.browser);
      if (sb == null) {
        sb = new StringBuilder();
        scripts.put(event.browser, sb);
      }
      this.appendEvent(event, sb);
    }
    for (final Map.Entry<Browser, StringBuilder> e : scripts.entrySet()) {
      final String js = e.getValue().toString();
      ScriptInjector.executeAsync(e.getKey(), js);
    }
  }
  
  /**
   * Appends one JavaScript statement that parses the data as a JSON literal and dispatches a
   * CustomEvent named io-crawler-<name> on the document. For example, name rows becomes
   * io-crawler-rows. An error is logged to the console and rethrown, which ends the rest of that
   * browser's script.
   */
  final void appendEvent(final Event event, final StringBuilder sb) {
    sb.append("try { var data=");
    sb.append(BrowserManager.getJsonCodec().toJson(event.data));
    sb.append(";var evt = window.document.createEvent('CustomEvent');evt.initCustomEvent(");
    // The name is JSON-encoded, so it is emitted as a quoted JavaScript string.
    sb.append(BrowserManager.getJsonCodec().toJson(new StringBuilder().append("io-crawler-").append(event.name).toString()));
    sb.append(", false, false, data);");
    sb.append("window.document.dispatchEvent(evt); ");
    sb.append("} catch ");
    sb.append("( e ) { if ( window.console ) window.console.error(e); throw e;");
    sb.append("} ");
  }
  
  /**
   * Gathers every problem instead of stopping at the first one: each malformed seed URL or an
   * absent seed list, plus missing crawl or data URL patterns. It returns null when the settings
   * are valid, and otherwise the messages joined with <br/>. For example, two bad URLs give "Bad
   * start URL: a<br/>Bad start URL: b", with each URL encoded by UrlUtils.
   */
  private String validate(final CrawlConfig crawlConfig) {
    final List<String> errors = Lists.newArrayList();
    if (crawlConfig.seedUrls != null && !crawlConfig.seedUrls.isEmpty()) {
      final Iterator<String> iterator = crawlConfig.seedUrls.iterator();
      while (iterator.hasNext()) {
        final String url = iterator.next();
        try {
          // Only the java.net.URL constructor's check applies, so any protocol the JVM knows is
          // accepted.
          new URL(url);
        }
        catch (MalformedURLException e) {
          errors.add(new StringBuilder().append("Bad start URL: ").append(UrlUtils.encode(url)).toString());
        }
      }
    }
    else {
      errors.add("No start URLs");
    }
    if (crawlConfig.crawlUrlRegexp == null) {
      errors.add("No crawl URL templates");
    }
    if (crawlConfig.dataUrlRegexp == null) {
      errors.add("No data URL templates");
    }
    if (errors.size() == 0) {
      return null;
    }
    return Joiner.on("<br/>").join(errors);
  }
  
  /**
   * Does nothing if already paused. It sets both flags under lock, so the crawler sees the pause
   * too. It must be called during a run, as it dereferences sandCrawler.
   */
  public void pause() {
    synchronized (this.lock) {
      if (this.paused) {
        return;
      }
      this.paused = true;
      this.sandCrawler.paused = true;
    }
  }
  
  /**
   * Refreshes the crawl cookies, then clears the crawler's pause flag and calls its run method.
   * paused is cleared in finally even if run throws; in that case only an error is logged.
   */
  public void resume() {
    if (!this.paused) {
      return;
    }
    this.pageFactory.refreshCrawlCookies();
    try {
      this.sandCrawler.paused = false;
      this.sandCrawler.run();
    }
    catch (Exception e) {
      CrawlerApi.log.error("Crawler was not stopped, cannot resume");
    }
    finally {
      this.paused = false;
    }
  }
  
  /**
   * Flushes pending events first, so queued error and stop events reach the page. It returns false
   * when nothing was running, or when the finished pages file exceeds 26214400 bytes, which is 25
   * MiB; in that case a dialog is shown instead. Otherwise it returns true. Every resource is
   * nulled after closing, so a second call returns false.
   */
  public boolean stop() {
    this.flushEvents();
    if (this.sandCrawler == null && this.gzipWriter == null) {
      return false;
    }
    if (this.executor != null) {
      // shutdownNow interrupts the crawl threads before the crawler itself is stopped.
      this.executor.shutdownNow();
      this.executor = null;
    }
    if (this.sandCrawler != null) {
      this.sandCrawler.stop(true);
    }
    this.sandCrawler = null;
    if (this.refreshTask != null) {
      this.refreshTask.cancel(true);
    }
    this.refreshTask = null;
    // With eventQueue null, later flushEvents calls do nothing; the completion callback still
    // holds its own reference.
    this.eventQueue = null;
    if (this.logWriter != null) {
      try {
        this.logWriter.flush();
        this.logWriter.close();
      }
      catch (IOException e) {
        CrawlerApi.log.error("error closing logging file stream", e);
      }
      finally {
        this.logWriter = null;
        this.logStream = null;
      }
    }
    if (this.outputWriter != null) {
      try {
        this.outputWriter.flush();
        this.outputWriter.close();
      }
      catch (IOException e) {
        CrawlerApi.log.error("ERROR!", e);
        BrowserManager.showError("Error writing file.", e);
      }
      finally {
        this.outputWriter = null;
        this.outputStream = null;
      }
    }
    if (this.gzipWriter != null) {
      synchronized (this.gzipWriter) {
        try {
          // The footer closes the pages array and the rest of the DataView JSON; close then
          // finishes the gzip stream.
          this.gzipWriter.write(this.footer);
          this.gzipWriter.flush();
          this.gzipWriter.close();
        }
        catch (IOException e) {
          CrawlerApi.log.error("ERROR!", e);
          // A failed footer write drops pagesFile, which also skips the size check below.
          this.pagesFile = null;
          BrowserManager.showError("You will not be able to upload this.", e);
        }
        finally {
          this.gzipWriter = null;
        }
      }
      if (this.pagesFile != null && this.pagesFile.length() > 26214400L) {
        Display.getDefault().asyncExec(new CrawlTooLargeDialog(this));
        return false;
      }
    }
    return true;
  }
  
  public void setMaxDisplayedRows(final int size) {
    this.runConfig.setMaxDisplayedRows(size);
  }
  
  /**
   * Prefers the primary browser and falls back to the secondary one when there is no primary.
   */
  final Browser activeBrowser() {
    if (this.primaryBrowser == null) {
      return this.secondaryBrowser;
    }
    return this.primaryBrowser;
  }
  
  public CrawlerConfig getDefaultCrawlerConfig() {
    return this.defaultConfig;
  }
  
  public void setDefaultCrawlerConfig(final CrawlerConfig defaultConfig) {
    this.defaultConfig = defaultConfig;
  }
  
  @SneakyThrows
  static void writePage(final CrawlerApi api, final CrawlerConfig.Destination destination, final Page page) {
    synchronized (api.lock) {
      if (api.outputWriter == null) {
        return;
      }
      if (destination == CrawlerConfig.Destination.CSV) {
        api.csvWriter.writeRows(false, new Page[] { page });
      }
      else {
        BrowserManager.getJsonCodec().writeTo(page, api.outputStream);
        api.outputWriter.append('\n');
      }
      api.outputWriter.flush();
    }
  }
  
  static final class Event
  {
    final Browser browser;
    final String name;
    final Object data;
    
    @Override
    public final boolean equals(final Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof Event)) {
        return false;
      }
      final Event other = (Event)o;
      final Browser this$browser = this.browser;
      final Browser other$browser = other.browser;
      // Each labelled block exits early when the fields match, both null or equal, and otherwise
      // returns false.
      Label_0065: {
        if (this$browser == null) {
          if (other$browser == null) {
            break Label_0065;
          }
        }
        else if (this$browser.equals(other$browser)) {
          break Label_0065;
        }
        return false;
      }
      final String this$name = this.name;
      final String other$name = other.name;
      Label_0098: {
        if (this$name == null) {
          if (other$name == null) {
            break Label_0098;
          }
        }
        else if (this$name.equals(other$name)) {
          break Label_0098;
        }
        return false;
      }
      final Object this$data = this.data;
      final Object other$data = other.data;
      if (this$data == null) {
        if (other$data == null) {
          return true;
        }
      }
      else if (this$data.equals(other$data)) {
        return true;
      }
      return false;
    }
    
    @Override
    public final int hashCode() {
      // Folds the fields with multiplier 59, starting from 1, and each null field adds 0. If all
      // fields are null, the result is 1*59*59*59 = 205379.
      int result = 1;
      final Browser $browser = this.browser;
      result = result * 59 + (($browser == null) ? 0 : $browser.hashCode());
      final String $name = this.name;
      result = result * 59 + (($name == null) ? 0 : $name.hashCode());
      final Object $data = this.data;
      result = result * 59 + (($data == null) ? 0 : $data.hashCode());
      return result;
    }
    
    @Override
    public final String toString() {
      return new StringBuilder().append("CrawlerApi.Event(browser=").append(this.browser).append(", name=").append(this.name).append(", data=").append(this.data).append(")").toString();
    }
    
    /**
     * ConstructorProperties names the parameters, so java.beans-aware tools can map properties
     * onto this constructor.
     */
    @ConstructorProperties({ "browser", "name", "data" })
    public Event(final Browser browser, final String name, final Object data) {
      this.browser = browser;
      this.name = name;
      this.data = data;
    }
  }
}
