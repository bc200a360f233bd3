/*
 * Connects the builder's embedded SWT browser panes (the page browser, the wizard and the
 * extractor) to the Java side that compiles a scraper configuration, extracts the captured page
 * and renders results. Calls that change the configuration go through recompileAndInject, which
 * compiles into lastCompilationOutput, re-extracts page 1 into extraction while capturing, and
 * then pushes a rendered results table to the extractor pane and the current page to the wizard as
 * JSON messages. toggleCapturing, recompileAndInject and checkForRegression all synchronize on one
 * lock, so a recompile never interleaves with switching capture on or off. Widget work is
 * marshalled onto the display thread with syncExec or runAsync. Results of page scripts arrive as
 * futures and are transformed into typed values.
 */
package com.syvifen.builder.api.builder;

import url.template.JsonInputFunction;
import url.template.Base64EncodeFunction;
import url.template.Base64InputFunction;
import url.template.ElasticHostFunction;
import url.template.FormattedInputFunction;
import url.template.InputValueFunction;
import url.template.LowerCaseFunction;
import url.template.NoWhitespaceFunction;
import url.template.UpperCaseFunction;
import url.template.UrlEncodeFunction;
import url.template.UrlTemplate;

import xpath.XPathCompiler;
import xpath.XPathException;

import app.regex.PatternReplacer;
import app.regex.RegexMatcher;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.syvifen.builder.api.browser.CookieApi;
import com.syvifen.builder.api.builder.data.AuthWebQueryUncompiledConfiguration;
import com.syvifen.builder.api.builder.data.ConvertedMatches;
import com.syvifen.builder.api.builder.data.GuessedData;
import com.syvifen.builder.api.builder.data.HighlightsDefinition;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.builder.data.PageExtraction;
import com.syvifen.builder.api.builder.data.QueryRegression;
import com.syvifen.builder.api.builder.data.RawPage;
import com.syvifen.builder.api.builder.data.RecompileResult;
import com.syvifen.builder.api.builder.data.Regressions;
import com.syvifen.builder.api.builder.data.Results;
import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.TableDOM;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.QueryExamples;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import com.syvifen.data.EncryptedPublishRequest;
import com.syvifen.data.Page;
import com.syvifen.data.PublishRequest;
import com.syvifen.publish.utils.data.Credentials;
import com.syvifen.sandcrawler.data.CrawlerConfig;
import com.syvifen.scraper.data.BrowserAction;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Playback;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import api.ReinjectTask;
import api.ScriptInjector;

import errors.ErrorMessages;
import dates.DateFormatter;

import html.HtmlSerializer;

import app.scraper.FormatResolver;
import app.table.TableNormalizerUtil;
import app.ui.BrowserManager;
import app.ui.BaseView;
import app.ui.GifViewTab;
import app.ui.ViewType;
import app.webquery.WebQueryCompiler;

import csv.CsvWriter;

import preview.AutoExtractorImpl;

import publish.PublishEncryptor;
import publish.PublishRequestBuilder;

import util.UrlUtils;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

/**
 * Holds the state of one builder tab: the last compilation, the current extraction, and the
 * capturing and recording flags. Its public methods either return values or futures directly, or
 * dispatch UI work to the SWT display thread.
 */
public class BuilderApi {
    private static final Logger logger = LoggerFactory.getLogger(BuilderApi.class);
    /**
     * Monitor shared by toggleCapturing, recompileAndInject and checkForRegression, so each of
     * these runs to completion before another can start.
     */
    private final Object lock = new Object[0];
    final BaseView builderTab;
    private final HighlightingHelper highlightingHelper;
    private final ResultsTableHelper tableHelper;
    /**
     * Starts empty and is filled on first use by getBrowserHelper, which double-checks under the
     * holder's own monitor.
     */
    private final AtomicReference<Object> browserHelperHolder;
    private final CapturingHelper capturingHelper;
    private final PlaybackHelper playbackHelper;
    /**
     * Set through setRegressionCheck. Outside the simple modes, chooseDisplayPage attaches it to
     * each new extraction as the page to compare results against.
     */
    private Page regressionCheckPage;
    private final OnLoad onLoadHandler;
    private boolean loaded;
    private final Parser parser;
    private final DataSuggester dataSuggester;
    /**
     * Null until the first recompile. RecompileTask passes the previous value back into the
     * compiler, and most getters and mode checks return null or false while it is unset.
     */
    WebQueryCompiler.CompilationOutput lastCompilationOutput;
    /**
     * Set by toggleCapturing and cleared by continueRecording. requireCapturing rejects selection
     * captures while it is false.
     */
    private boolean capturing;
    /**
     * Only while this is true does onAction forward browser actions to the wizard.
     */
    private boolean recording;
    private boolean recordingLoginSteps;
    /**
     * Result of extracting page 1 of the captured raw page. It is reset to null when capturing is
     * turned off.
     */
    PageExtraction extraction;
    /**
     * Deep copy saved when recompileAndInject is called with keepAsPrevious. RecompileTask
     * compares the newly compiled configuration against it to report whether anything changed.
     */
    private WebQueryUncompiledConfiguration previousConfiguration;
    /**
     * Last action forwarded while recording, kept so that an identical action repeated straight
     * after it is dropped.
     */
    private UncompiledWebQueryBrowserAction lastAction;

    /**
     * Each helper is built with a back-reference to this instance, so helpers can reach the shared
     * state and the browser through it.
     */
    public BuilderApi(BaseView builderTab) {
        BrowserManager.getInstance().getSetting("guessSimpleData", "true");
        this.highlightingHelper = new HighlightingHelper(this);
        this.tableHelper = new ResultsTableHelper(this);
        this.browserHelperHolder = new AtomicReference<Object>();
        this.capturingHelper = new CapturingHelper(this);
        this.playbackHelper = new PlaybackHelper(this);
        this.onLoadHandler = new OnLoad(this);
        this.parser = new Parser();
        this.dataSuggester = new DataSuggester();
        this.builderTab = builderTab;
    }


    /**
     * Queued on the display thread without waiting. runAsync drops the request if the browser is
     * already disposed.
     */
    public void setBrowserShown(final boolean shown) {
        runAsync(new Runnable() {
            @Override
            public final void run() {
                builderTab.setBrowserShown(shown);
            }
        });
    }


    /**
     * Recompiles one configuration and refreshes the highlighting and results views.
     * recompileAndInject calls refresh directly while holding the lock, and call() simply
     * delegates to refresh.
     */
    final class RecompileTask implements Callable {

        private final WebQueryUncompiledConfiguration configuration;

        private RecompileTask(final WebQueryUncompiledConfiguration configuration) {
            this.configuration = configuration;
        }

        /**
         * Returns whether the compiled configuration differs from previousConfiguration. For
         * example, when no snapshot was ever kept, previousConfiguration is null, so any compiled
         * configuration counts as changed.
         */
        public final Boolean refresh() throws XPathException {
            final long startTime = System.currentTimeMillis();
            // Read before compiling so that the finally block can tell whether the extraction
            // object was replaced by this refresh.
            final Page currentExtraction = getCurrentExtraction();
            // The previous compilation output is handed to the compiler together with the new
            // configuration, and the result replaces it.
            lastCompilationOutput = new WebQueryCompiler(new AutoExtractorImpl()).compile(lastCompilationOutput, this.configuration);
            final boolean changed = !Objects.equal(previousConfiguration, getUncompiledConfiguration());
            try {
                // While capturing, page 1 is re-extracted first. The UI updates then run on the
                // display thread, and the caller waits until they finish.
                if (capturing) {
                    updateExtraction();
                    syncExec(new Runnable() {
                        @Override
                        public final void run() {
                            // The browser may have been disposed between the extraction and this
                            // runnable running, so the update stops there.
                            if (getBrowser().isDisposed()) {
                                return;
                            }
                            // Multi-request mode depends only on whether the configuration defines
                            // a multi-request. The page browser is enabled exactly when that mode
                            // is on.
                            final boolean multiRequest = getUncompiledConfiguration().getMultiRequest() != null;
                            getBuilderTab().setMultiRequestMode(multiRequest);
                            getBrowser().setEnabled(multiRequest);
                            highlightingHelper.updateHighlighting();
                            injectIntoTable();
                        }
                    });
                } else {
                    // Not capturing: there is no page to highlight, so only the results table is
                    // refreshed.
                    injectIntoTable();
                }
                return changed;
            } finally {
                // Runs even if the table injection throws. The wizard gets the current page only
                // when capturing and the extraction object actually changed.
                if (isCapturing() && !Objects.equal(currentExtraction, getCurrentExtraction())) {
                    showCurrentResults();
                }
            }
        }

        @Override
        public final Object call() throws Exception {
            return this.refresh();
        }


    }

    /**
     * Returns null when nothing has been extracted, for example before capture or after capturing
     * is turned off.
     */
    public Page getCurrentExtraction() {
        if (extraction == null) {
            return null;
        }
        return extraction.getPage();
    }


    /**
     * Registers the listener once. Calling init twice would add a second listener.
     */
    public void init() {
        builderTab.addListener(new BuilderApiListener(this));
    }


    public String getVersion() {
        return BrowserManager.getInstance().name;
    }


    /**
     * Highlights are removed before the page script toggles CSS and recomputed afterwards, against
     * the restyled page. The script's result is not awaited.
     */
    public void setCssEnabled(final boolean enabled) {
        BrowserManager.runOnUiThread(new Callable<Object>() {
            @Override
            public final Object call() {
                highlightingHelper.unhighlight();
                evaluateAsFuture("return " + scriptFunctionName((enabled) ? "syvifen_enableCSS" : "syvifen_disableCSS") + "();");
                highlightingHelper.updateHighlighting();
                return null;
            }
        });
    }


    /**
     * Dereferences lastCompilationOutput, so it needs at least one prior recompile.
     */
    public DataView makeView(final Credentials credentials) {
        return PublishRequestBuilder.buildDataView(lastCompilationOutput.uncompiled, credentials);
    }


    /**
     * The mode is JSON-encoded so that any quotes in it arrive in the page script as a valid
     * string literal. The call is fire-and-forget.
     */
    public void hoverMode(final String mode) {
        ScriptInjector.evaluateAsync(getBrowser(), scriptFunctionName("return syvifen_hoverMode(" + BrowserManager.getJsonCodec().toJson(mode) + ")"));
    }


    /**
     * The future completes with true after the delay on the shared scheduler. It is never failed
     * or cancelled here.
     */
    public ListenableFuture<Boolean> setTimeout(final int millis) {
        final SettableFuture<Boolean> future = SettableFuture.create();
        BrowserManager.getScheduler().schedule(new Runnable() {
            @Override
            public final void run() {
                future.set(true);
            }
        }, millis, TimeUnit.MILLISECONDS);
        return future;
    }


    /**
     * Chooses the target pane from the view kind. Status and control kinds are logged and dropped,
     * and any other unlisted kind throws. The payload is JSON-encoded and delivered
     * asynchronously, and only reaches a pane that defines window.onMessage.
     */
    public void message(final ViewType pageKind, final Object o) {
        Browser browser;
        switch (pageKind) {
            case BROWSER: {
                browser = getBrowser();
                break;
            }
            case WIZARD: {
                browser = builderTab.getWizardBrowser();
                break;
            }
            case EXTRACTOR: {
                browser = builderTab.getExtractorBrowser();
                break;
            }
            case STATUS:
            case CONTROL: {
                BuilderApi.logger.warn("Trying to send a message to a deprecated pane {}", pageKind);
                return;
            }
            default: {
                throw new RuntimeException("SIGSEG");
            }
        }
        ScriptInjector.executeAsync(browser, "if (window.onMessage) window.onMessage(" + BrowserManager.getJsonCodec().toJson(o) + ")");
    }


    /**
     * Needs both extraction and lastCompilationOutput to be set. The null first argument means no
     * comparison rows are rendered next to the page's results.
     */
    public String renderTable(final Page page) {
        return new ResultsTableRenderer().render(null, page.getResults(), this.extraction.getSchema().getOutputProperties(), lastCompilationOutput.uncompiled.getMappingMode());
    }


    /**
     * Decodes and encodes as UTF-8 with wrapping disabled. Forced output makes malformed HTML
     * still produce markup, and warnings and errors are suppressed so nothing is printed to the
     * console.
     */
    public String htmlTidy(final String html) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final Tidy tidy = new Tidy();
        tidy.setInputEncoding("UTF-8");
        tidy.setOutputEncoding("UTF-8");
        tidy.setWraplen(Integer.MAX_VALUE);
        tidy.setSmartIndent(true);
        tidy.setForceOutput(true);
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        tidy.setShowErrors(0);
        tidy.parse(new ByteArrayInputStream(html.getBytes(Charsets.UTF_8)), byteArrayOutputStream);
        return byteArrayOutputStream.toString(Charsets.UTF_8);
    }


    /**
     * Resolves to false at once when nothing has been compiled. Otherwise the save dialog runs on
     * the UI thread and the file is written on the scheduler. The future holds true on success,
     * and null when the dialog is cancelled or the write fails.
     */
    public ListenableFuture<Boolean> exportCSV(final Page... pages) {
        if (this.getLastCompilationOutput() == null) {
            return Futures.immediateFuture(false);
        }
        return Futures.transform(BrowserManager.runOnUiThread(new Callable<String>() {
            @Override
            public final String call() {
                final FileDialog fileDialog = new FileDialog(getBrowser().getShell(), SWT.SAVE);
                fileDialog.setOverwrite(true);
                fileDialog.setFilterExtensions(new String[]{"*.csv"});
                return fileDialog.open();
            }
        }), new Function<String, Boolean>() {
            private Boolean writeCsv(final String path) {
                if (path == null) {
                    return null;
                }
                // try-with-resources closes the writer even if writing fails. The header columns
                // come from the current extraction's schema, so extraction must be non-null here.
                try (final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(path)), Charsets.UTF_8)) {
                    final CsvWriter csvWriter = new CsvWriter(writer, extraction.getSchema());
                    csvWriter.writeHeader();
                    csvWriter.write(pages);
                    return true;
                } catch (Exception ex) {
                    BuilderApi.logger.error("Error", ex);
                    return null;
                }
            }

            @Override
            public final Boolean apply(final String path) {
                return this.writeCsv(path);
            }
        }, BrowserManager.getScheduler());
    }


    /**
     * Rebuilds an authenticated configuration from a publish request map. A null map yields an
     * empty map. A map with a payload key is treated as encrypted and needs credentials from the
     * user. Any other map is converted directly.
     */
    public Object data(final UUID uuid, final Map<String, Object> map) {
        if (map == null) {
            return Collections.emptyMap();
        }
        Credentials promptCredentials = null;
        PublishRequest publishRequest;
        if (map.containsKey("payload")) {
            final EncryptedPublishRequest encryptedPublishRequest = BrowserManager.getJsonCodec().<EncryptedPublishRequest>convert(map, EncryptedPublishRequest.class);
            // Keeps asking until the entered credentials decrypt the request or the user cancels.
            while (true) {
                // Blocks this thread until the credentials dialog on the UI thread returns.
                promptCredentials = promptCredentials(encryptedPublishRequest.getDecryptionSchema());
                // A null result means the user cancelled. The tab is told asynchronously and the
                // method returns null without decrypting.
                if (promptCredentials == null) {
                    getBrowser().getDisplay().asyncExec(new Runnable() {
                        @Override
                        public final void run() {
                            getBuilderTab().onAuthCancelled();
                        }
                    });
                    return null;
                }
                try {
                    // Any decryption failure, such as wrong credentials, is swallowed so that the
                    // loop prompts again.
                    publishRequest = PublishEncryptor.decrypt(encryptedPublishRequest, credentialsByDomain(promptCredentials), uuid);
                    break;
                } catch (Exception ex) {
                }
            }
        } else {
            publishRequest = BrowserManager.getJsonCodec().<PublishRequest>convert(map, PublishRequest.class);
        }
        // A configuration is produced only when the request carries UI data bytes. The prompted
        // credentials are attached to it, and they stay null for unencrypted requests.
        if (publishRequest != null && publishRequest.getUiData() != null && publishRequest.getUiData().getData() != null) {
            final AuthWebQueryUncompiledConfiguration authWebQueryUncompiledConfiguration = BrowserManager.getJsonCodec().<AuthWebQueryUncompiledConfiguration>fromBytes(publishRequest.getUiData().getData().toByteArray(), AuthWebQueryUncompiledConfiguration.class);
            authWebQueryUncompiledConfiguration.setAuthCredentials(promptCredentials);
            return authWebQueryUncompiledConfiguration;
        }
        return null;
    }


    @SneakyThrows
    private Credentials promptCredentials(final List<ConnectorVersion.IO> list) {
        return (Credentials) BrowserManager.runOnUiThread(new SiteCredentialsPrompt(this, list)).get();
    }


    /**
     * Compiles the last uncompiled configuration from scratch, with no previous output and with
     * useQueryType set. When login is required the request is encrypted for the username and
     * password inputs of the credentials' domain, and the result is two JSON documents separated
     * by a newline: the credentials map first, then the encrypted request.
     */
    @SneakyThrows
    public String makePublishRequest(final Credentials credentials) {
        final WebQueryCompiler webQueryCompiler = new WebQueryCompiler(new AutoExtractorImpl());
        webQueryCompiler.useQueryType = true;
        final WebQueryCompiler.CompilationOutput output = webQueryCompiler.compile(null, lastCompilationOutput.uncompiled);
        final PublishRequest publishRequest = PublishRequestBuilder.buildPublishRequest(output.uncompiled, output.compiled, credentials);
        if (PublishRequestBuilder.requiresLogin(this.getUncompiledConfiguration())) {
            final ImmutableList<ConnectorVersion.IO> inputs = ImmutableList.<ConnectorVersion.IO>of(new ConnectorVersion.IO("username", DataType.Type.STRING, null, credentials.getDomain()), new ConnectorVersion.IO("password", DataType.Type.STRING, null, credentials.getDomain()));
            final Map<String, ? extends Map<String, String>> credentialsByDomain = credentialsByDomain(credentials);
            final EncryptedPublishRequest encrypted = PublishEncryptor.encrypt(publishRequest, inputs, credentialsByDomain, output.uncompiled.getConnectorGuid());
            return BrowserManager.getJsonCodec().toJson(credentialsByDomain) + '\n' + BrowserManager.getJsonCodec().toJson(encrypted);
        }
        return BrowserManager.getJsonCodec().toJson(publishRequest);
    }


    /**
     * Any runtime exception from the compiler counts as invalid, as well as XPathException, so the
     * method only returns true or false.
     */
    public boolean validXPath(final String xpath) {
        try {
            new XPathCompiler().compile(xpath);
            return true;
        } catch (RuntimeException | XPathException ex) {
            return false;
        }
    }


    /**
     * PatternSyntaxException is a RuntimeException, and so is the NullPointerException thrown for
     * a null pattern, so both yield false.
     */
    public boolean validRegExp(final String regexp) {
        try {
            Pattern.compile(regexp);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }


    /**
     * Example: credentials for domain d with user u and password p give {d: {username: u,
     * password: p}}. Guava's ImmutableMap.of rejects null keys and values with a
     * NullPointerException.
     */
    private static Map<String, ? extends Map<String, String>> credentialsByDomain(final Credentials credentials) {
        return ImmutableMap.of(credentials.getDomain(), ImmutableMap.of("username", credentials.getUsername(), "password", credentials.getPassword()));
    }


    /**
     * Serializes the current uncompiled configuration to JSON, so it needs a prior compile.
     */
    public String getIOFile() {
        return BrowserManager.getJsonCodec().toJson(PublishRequestBuilder.serializeConfiguration(getUncompiledConfiguration()));
    }


    /**
     * Turns capture of the page currently shown on or off. The null URL means no navigation.
     */
    public Boolean setCapturing(final boolean on, final Credentials credentials) {
        return this.toggleCapturing(on, null);
    }


    /**
     * Always turns capture on and always reloads, because a non-null URL bypasses the
     * already-capturing shortcut.
     */
    public Boolean goAndCapture(final String url, final Credentials credentials) {
        return this.toggleCapturing(true, url);
    }


    /**
     * Switches capture on or off under the lock and always returns true. Turning it on loads the
     * page to capture, either the expanded URL or the browser's current URL. Turning it off tears
     * down capture state and returns the browser to normal browsing.
     */
    @SneakyThrows
    private Boolean toggleCapturing(final boolean on, final String url) {
        synchronized (lock) {
            // Nothing happens when the state is already the one requested and no new URL was
            // given.
            if (capturing == on && url == null) {
                return true;
            }
            BaseView.prepareCapturing();
            capturing = on;
            if (on) {
                String currentUrl;
                if (url != null) {
                    // Expands the URL template with no inputs, on its first page.
                    final UrlTemplate template = new UrlTemplate("", 1, 0, null, Collections.emptyMap());
                    if (url == null) {
                        throw new Page.PageError(Page.ErrorType.InputException, ErrorMessages.MISSING_URL);
                    }
                    // The replacement passes run in a fixed order, and each pass sees the output
                    // of the one before it. Reordering them changes which placeholders are still
                    // present when a later pattern runs.
                    String expanded = template.replaceCredentials(new PatternReplacer(UrlTemplate.URL_PATTERN, new FormattedInputFunction(template)).replaceAll(url));
                    expanded = new PatternReplacer(UrlTemplate.BASE64_URL_PATTERN, new Base64InputFunction(template)).replaceAll(expanded);
                    expanded = new PatternReplacer(UrlTemplate.ELASTICSEARCH_PATTERN, new ElasticHostFunction(template)).replaceAll(expanded);
                    expanded = new PatternReplacer(UrlTemplate.JSON_PATTERN, new JsonInputFunction(template)).replaceAll(expanded);
                    expanded = new PatternReplacer(UrlTemplate.VARIABLE_PATTERN, new InputValueFunction(template)).replaceAll(expanded);
                    expanded = new PatternReplacer(UrlTemplate.CAPS_PATTERN, new UpperCaseFunction(template)).replaceAll(expanded);
                    expanded = new PatternReplacer(UrlTemplate.LOWER_PATTERN, new LowerCaseFunction(template)).replaceAll(expanded);
                    expanded = new PatternReplacer(UrlTemplate.NOWS_PATTERN, new NoWhitespaceFunction(template)).replaceAll(expanded);
                    expanded = new PatternReplacer(UrlTemplate.BASE64_PATTERN, new Base64EncodeFunction(template)).replaceAll(expanded);
                    // URL-tag encoding is the last substitution, and the current-URL placeholder
                    // is then resolved with a null current URL.
                    final String resolved = UrlTemplate.replaceCurrentUrl(null, new PatternReplacer(UrlTemplate.URL_TAG_PATTERN, new UrlEncodeFunction(template)).replaceAll(expanded));
                    // Only the first paging marker found is replaced. Group 1 names the kind of
                    // marker and group 2 holds its expression.
                    final RegexMatcher matcher = UrlTemplate.PAGE_PATTERN.matcher(resolved);
                    String paged = resolved;
                    pagedUrl:
                    {
                        if (matcher.find()) {
                            final int pageLimit = UrlTemplate.pageOffset(template.currentPageNumber, matcher);
                            // A non-negative limit that the offset has not yet reached yields no
                            // URL at all and leaves the labelled block early.
                            if (pageLimit >= 0 && template.currentOffset < pageLimit) {
                                currentUrl = null;
                                break pagedUrl;
                            }
                            final String expression = matcher.group(2);
                            // A page marker takes the page number adjusted by its expression. Any
                            // other marker kind takes the adjusted offset, and an offset of 0 past
                            // page 1 is rejected as invalid paging.
                            if (matcher.group(1).equals("page")) {
                                paged = matcher.replaceMatch(Integer.toString(UrlTemplate.adjustPage(expression, template.currentPageNumber)));
                            } else {
                                if (template.currentOffset == 0 && template.currentPageNumber > 1) {
                                    throw new Page.PageError(Page.ErrorType.InputException, ErrorMessages.INVALID_PAGING);
                                }
                                paged = matcher.replaceMatch(Integer.toString(UrlTemplate.adjustPage(expression, template.currentOffset)));
                            }
                        }
                        // A template that is past page 1 but contains no paging marker would fetch
                        // the same URL again, so it is rejected.
                        if (template.currentPageNumber != 1 && paged.equals(resolved)) {
                            throw new Page.PageError(Page.ErrorType.InputException, ErrorMessages.INVALID_PAGING);
                        }
                        currentUrl = paged;
                    }
                } else {
                    // Without a URL, the tab's current URL is read on the UI thread, and this
                    // thread blocks until it is returned.
                    currentUrl = BrowserManager.runOnUiThread(new Callable<String>() {
                        @Override
                        public final String call() {
                            return getBuilderTab().getCurrentUrl();
                        }
                    }).get();
                }
                String captureUrl = currentUrl;
                if (this.isPrerendered() || this.isApi()) {
                    // Text after a second '?' marks a URL that is not wrapped for rendering.
                    String query = null;
                    String baseUrl;
                    final int firstQuestionMark = currentUrl.indexOf('?');
                    if (firstQuestionMark < 0) {
                        baseUrl = currentUrl;
                    } else {
                        final int secondQuestionMark = currentUrl.indexOf('?', firstQuestionMark + 1);
                        if (secondQuestionMark < 0) {
                            baseUrl = currentUrl;
                        } else {
                            baseUrl = currentUrl.substring(0, secondQuestionMark);
                            query = currentUrl.substring(secondQuestionMark + 1);
                        }
                    }
                    if (query == null) {
                        final BrowserManager instance = BrowserManager.getInstance();
                        // js is true when infinite scrolling is requested (more than 0 pages) or
                        // JavaScript is not disabled. The target URL is encoded before being
                        // appended.
                        captureUrl = new StringBuilder(String.valueOf(instance.renderUrl)).append("?type=HTML&js=").append(getUncompiledConfiguration().getInfiniteScrollPages() > 0 || !isJavascriptDisabled()).append("&url=").append(UrlUtils.encode(baseUrl)).append("&infiniteScrollPages=").append(getUncompiledConfiguration().getInfiniteScrollPages()).toString();
                    }
                }
                // Loading is stopped before the capture state is reset, so a pending load cannot
                // complete against the old state.
                syncExec(new StopLoadingTask(capturingHelper));
                capturingHelper.captured = false;
                capturingHelper.cancelScheduled();
                // The unwrapped URL is recorded even when the browser loads the wrapped render
                // URL, so the original page can be reloaded later.
                capturingHelper.initialUrl = currentUrl;
                setBrowserEnabled(false);
                // Locks highlighting, which also makes injectIntoTable return early while
                // capturing.
                getHighlightingHelper().setLocked(true);
                getBrowserHelper().switchToServerMode(false, false);
                syncExec(new LoadForCaptureTask(capturingHelper, captureUrl));
            } else {
                capturingHelper.rawPage = null;
                capturingHelper.captured = false;
                capturingHelper.cancelScheduled();
                getPlaybackHelper().stopPlayback();
                extraction = null;
                showCurrentResults();
                getHighlightingHelper().onCapturingOff();
                getTableHelper().reset();
                syncExec(new CaptureOffTask(capturingHelper));
                // Connector mode keeps the browser helper in server mode when capture ends.
                if (!isConnectorMode()) {
                    getBrowserHelper().switchToBrowserMode();
                }
                getBuilderTab().setMultiRequestMode(false);
                final ScriptInjector scriptInjector = getBuilderTab().getScriptInjector();
                // Scripts are re-injected asynchronously on the injector's browser display rather
                // than waited for.
                scriptInjector.browser.getDisplay().asyncExec(new ReinjectTask(scriptInjector));
                setBrowserEnabled(true);
                // For API or prerendered configurations the capture may have loaded the wrapped
                // render URL, so the recorded initial URL is reloaded.
                if (isApi() || isPrerendered()) {
                    syncExec(new ReloadInitialUrlTask(capturingHelper));
                }
            }
            return true;
        }
    }


    /**
     * Disposal here only returns the browser helper to browser mode.
     */
    public void dispose() {
        this.browserMode();
    }


    public void browserMode() {
        this.getBrowserHelper().switchToBrowserMode();
    }


    /**
     * Resolves with the page script's integer result.
     */
    public ListenableFuture<Integer> hide() {
        return ScriptInjector.evaluateAsync(this.getBrowser(), this.scriptFunctionName("return syvifen_hide()"));
    }


    public ListenableFuture<Integer> hideUndo() {
        return ScriptInjector.evaluateAsync(this.getBrowser(), this.scriptFunctionName("return syvifen_hide_undo()"));
    }


    /**
     * Starts recording browser actions from a URL, or from the browser's current URL when none is
     * given. The browser is disabled until the start page load is issued, and clearing lastAction
     * makes sure the first action is always forwarded.
     */
    @SneakyThrows
    public void startRecording(final boolean recordingLoginSteps, final String url, final Credentials credentials) {
        this.lastAction = null;
        this.recordingLoginSteps = recordingLoginSteps;
        this.setBrowserEnabled(false);
        // With no URL, the current browser URL is read on the UI thread, and this thread blocks
        // for it.
        final String startUrl = (url != null) ? url : BrowserManager.runOnUiThread(new Callable<String>() {
            @Override
            public final String call() {
                return BuilderApi.this.getBrowser().getUrl();
            }
        }).get();
        // Sets the recording flags before loading, so actions caused by the start page are already
        // forwarded.
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                continueRecording();
                getBrowserHelper().loadUrl(startUrl, false);
                setBrowserEnabled(true);
            }
        };
        // Login-required configurations that are not recording login steps keep their session.
        // With an explicit URL the recording starts at once in server mode, otherwise an empty
        // action list is played back with the credentials before recording starts.
        if (!recordingLoginSteps && PublishRequestBuilder.requiresLogin(this.getUncompiledConfiguration())) {
            if (url != null) {
                this.getBrowserHelper().switchToServerMode(false, true);
                this.syncExec(runnable);
            } else {
                this.getPlaybackHelper().playback(Collections.<UncompiledWebQueryBrowserAction>emptyList(), null, "", credentials, new Runnable() {
                    @Override
                    public final void run() {
                        syncExec(runnable);
                    }
                });
            }
        } else {
            this.getBrowserHelper().switchToServerMode(recordingLoginSteps, true);
            // Every other case starts from a cleared cookie store.
            builderTab.cookieApi.clear();
            this.syncExec(runnable);
        }
    }


    public ListenableFuture<String> getCurrentUrl() {
        return BrowserManager.runOnUiThread(new Callable<String>() {
            @Override
            public final String call() {
                return getBuilderTab().getCurrentUrl();
            }
        });
    }


    /**
     * Blocks the caller until the display thread has applied the change, unless the browser is
     * disposed.
     */
    final void setBrowserEnabled(final boolean b) {
        this.syncExec(new Runnable() {
            @Override
            public final void run() {
                getBrowser().setEnabled(b);
            }
        });
    }


    /**
     * Only flips the flags: capture stops counting as on and recording starts. The browser itself
     * is not touched.
     */
    @Deprecated
    public void continueRecording() {
        this.capturing = false;
        this.recording = true;
    }


    /**
     * Cookies are copied into the browser before switching back to browser mode, so normal
     * browsing continues with the recorded session.
     */
    public void stopRecording() {
        this.stopPlayback();
        this.getBrowserHelper().copyCookiesFromCookieApiToXul();
        this.getBrowserHelper().switchToBrowserMode();
        this.setBrowserEnabled(true);
        this.recording = false;
    }


    /**
     * The highlights are applied at once, unlike recompileAndHighlight, which relies on the
     * recompile to update them.
     */
    public void setHighlights(final HighlightsDefinition highlightsDefinition) {
        this.highlightingHelper.setHighlights(highlightsDefinition);
        this.highlightingHelper.updateHighlighting();
    }


    public String normalizeXHtml(final String html) {
        return new HtmlSerializer().serialize(html);
    }


    /**
     * Loads the splash page only when the browser shows nothing, that is an empty URL or
     * about:blank.
     */
    public void showSplash() {
        this.runAsync(new Runnable() {
            @Override
            public final void run() {
                final BaseView builderTab = BuilderApi.this.builderTab;
                final String url = builderTab.getBrowser().getUrl();
                if (url.isEmpty() || url.equals("about:blank")) {
                    builderTab.loadPage(builderTab.getSplashPage());
                }
            }
        });
    }


    /**
     * An active capture is turned off first and the wizard's model is told, and only then is the
     * new location set asynchronously.
     */
    public void browserLocation(final String url) {
        if (capturing) {
            setCapturing(false, null);
            this.evaluateInWizard("page.connectorModel.capturing(false)");
        }
        this.runAsync(new Runnable() {
            @Override
            public final void run() {
                builderTab.setLocation(url);
            }
        });
    }


    /**
     * Logged at error level so that traces show up under default logging thresholds.
     */
    public void trace(final Object o) {
        BuilderApi.logger.error("Trace {}", o);
    }


    @Deprecated
    public void openSystemBrowser(final String url) {
        this.openTab(url);
    }


    /**
     * Only http and https URLs are opened. Any other URL is ignored without an error.
     */
    public void openTab(final String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            this.runAsync(new Runnable() {
                @Override
                public final void run() {
                    BrowserManager.getInstance().openUrl(url);
                }
            });
        }
    }


    /**
     * Builds the schema and hands the connector's id, schema and both configurations to the
     * crawler helper. It needs a prior compile.
     */
    public CrawlerConfig initializeCrawler() {
        final ConnectorVersion.Schema schema = PublishRequestBuilder.buildSchema(this.getUncompiledConfiguration(), null);
        return builderTab.crawlerHelper.setup(this.getUncompiledConfiguration().getConnectorGuid(), schema, this.getCompiledConfiguration(), this.getUncompiledConfiguration());
    }


    /**
     * Requests arriving after the browser is disposed are silently dropped.
     */
    final void runAsync(final Runnable runnable) {
        if (builderTab.getBrowser().isDisposed()) {
            return;
        }
        builderTab.getBrowser().getDisplay().asyncExec(runnable);
    }


    /**
     * Runs the runnable on the display thread and waits for it to finish. On the display thread
     * itself it runs inline, because queuing and then waiting there would block the thread that
     * has to run it.
     */
    @SneakyThrows
    public void syncExec(final Runnable runnable) {
        if (builderTab.getBrowser().isDisposed()) {
            return;
        }
        if (builderTab.getBrowser().getDisplay().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        // The latch is counted down in a finally block, so the waiting caller is released even
        // when the runnable throws. That exception is raised on the display thread, not in the
        // caller.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        this.builderTab.getBrowser().getDisplay().asyncExec(new Runnable() {
            @Override
            public final void run() {
                try {
                    runnable.run();
                } finally {
                    countDownLatch.countDown();
                }
            }
        });
        countDownLatch.await();
    }


    public Browser getBrowser() {
        return this.builderTab.getBrowser();
    }


    /**
     * Fire-and-forget: the script's result is not returned.
     */
    final void evaluateInWizard(final String script) {
        ScriptInjector.executeAsync(this.builderTab.getWizardBrowser(), script);
    }


    final void evaluateInBrowser(final String script) {
        ScriptInjector.executeAsync(this.getBrowser(), script);
    }


    /**
     * Text-only selection that is not treated as a result field.
     */
    public ListenableFuture<Selection> captureTextSelection() {
        return this.captureSelection(true, false);
    }


    /**
     * The page script returns a JSON string. A parse failure is logged and yields null instead of
     * a failed future.
     */
    public ListenableFuture<TableDOM> captureTable() {
        return Futures.transform(this.evaluateAsFuture("return " + this.scriptFunctionName("syvifen_captureTable") + "();"), new Function<Object, TableDOM>() {
            private TableDOM parse(final Object o) {
                try {
                    return BrowserManager.getJsonCodec().<TableDOM>parseAs((String) o, TableDOM.class);
                } catch (Exception ex) {
                    BuilderApi.logger.error("Error", ex);
                    return null;
                }
            }

            @Override
            public final TableDOM apply(final Object o) {
                return this.parse(o);
            }
        }, MoreExecutors.directExecutor());
    }


    /**
     * On any failure the input HTML is returned unchanged, so callers always get markup back.
     */
    public String normalizeTable(final String html) {
        try {
            return TableNormalizerUtil.normalizeTables(html);
        } catch (Exception ex) {
            BuilderApi.logger.warn("could not normalize table on the page");
            return html;
        }
    }


    /**
     * Keeps a selection only when its trimmed HTML matches the double format pattern. A null
     * selection passes through as null.
     */
    public ListenableFuture<Selection> captureNumberSelection() {
        return Futures.transform(this.captureSelection(true, false), new Function<Selection, Selection>() {
            @Override
            public final Selection apply(final Selection selection) {
                if (selection != null && !selection.getSelectedHTML().trim().matches(FormatResolver.patternFor(DataType.Type.DOUBLE))) {
                    return null;
                }
                return selection;
            }
        }, MoreExecutors.directExecutor());
    }


    public ListenableFuture<Selection> captureResultFieldSelection() {
        return this.captureSelection(true, true);
    }


    public ListenableFuture<Selection> captureElementSelection() {
        return this.captureSelection(false, false);
    }


    /**
     * requireCapturing throws synchronously, before any future exists. The two flags are
     * JSON-encoded as arguments of the page function.
     */
    private ListenableFuture<Selection> captureSelection(final boolean textOnly, final boolean resultField) {
        this.requireCapturing();
        return Futures.transform(this.evaluateAsFuture("return " + this.scriptFunctionName("syvifen_captureSelection") + "(" + BrowserManager.getJsonCodec().toJson(textOnly) + "," + BrowserManager.getJsonCodec().toJson(resultField) + ");"), new ParseSelection(this, resultField), MoreExecutors.directExecutor());
    }


    public void clearSelection() {
        this.evaluateInBrowser(this.scriptFunctionName("syvifen_clearSelection") + "();");
    }


    /**
     * Requires capture. The page script is asked to guess repeating rows with an IMG argument, and
     * its result is parsed into a list of selections.
     */
    public ListenableFuture<List<Selection>> guessRows() {
        this.requireCapturing();
        return Futures.transform(this.evaluateAsFuture("return " + this.scriptFunctionName("syvifen_guessRows") + "(\"IMG\");"), new ParseSelections(this), MoreExecutors.directExecutor());
    }


    /**
     * n is written into the script by string concatenation, so 0.5 becomes the literal 0.5. Images
     * map to IMAGE via src and links to URL via href.
     */
    public ListenableFuture<List<GuessedData>> guessSimpleData(final double n) {
        return Futures.transform(this.evaluateAsFuture("return " + this.scriptFunctionName("syvifen_guessSimpleData") + "(" + n + ",{img:{type:'IMAGE',variableAttributeName:'src'},a:{type:'URL',variableAttributeName:'href'}});"), new Function<Object, List<GuessedData>>() {
            @SneakyThrows
            private List<GuessedData> parse(final Object o) {
                return BrowserManager.getJsonCodec().parseCollection((String) o, List.class, GuessedData.class);
            }

            @Override
            public final List<GuessedData> apply(final Object o) {
                return this.parse(o);
            }
        }, MoreExecutors.directExecutor());
    }


    /**
     * Any exception, including a missing raw page or compilation output, is returned as a failed
     * future instead of being thrown.
     */
    public ListenableFuture<List<ResultField>> guessData() {
        try {
            final WebQueryCompiler.CompilationOutput lastCompilationOutput = this.getLastCompilationOutput();
            return this.dataSuggester.guessData(this.capturingHelper.getRawPage().getDom(), this.capturingHelper.getRawPage().getUrl(), lastCompilationOutput.compiledScraper);
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }


    /**
     * An IllegalArgumentException reaches the caller of any capture method while capture is off.
     */
    private void requireCapturing() {
        if (!capturing) {
            throw new IllegalArgumentException("Capturing off");
        }
    }


    /**
     * The generic result type is unchecked, so callers must cast to what the script actually
     * returns.
     */
    final <X> ListenableFuture<X> evaluateAsFuture(final String script) {
        return ScriptInjector.evaluateAsync(this.getBrowser(), script);
    }


    /**
     * The page script's string result is turned into a Selection by SelectionFactory with false as
     * its second argument.
     */
    public ListenableFuture<Selection> captureImageSelection() {
        this.requireCapturing();
        return Futures.transform(this.evaluateAsFuture("return " + this.scriptFunctionName("syvifen_captureImageSelection") + "();"), new Function<Object, Selection>() {
            @Override
            public final Selection apply(final Object o) {
                return new SelectionFactory(BuilderApi.this).create((String) o, false);
            }
        }, MoreExecutors.directExecutor());
    }


    public ListenableFuture<Selection> captureLinkSelection() {
        this.requireCapturing();
        return Futures.transform(this.evaluateAsFuture("return " + this.scriptFunctionName("syvifen_captureLinkSelection") + "();"), new Function<Object, Selection>() {
            @Override
            public final Selection apply(final Object o) {
                return new SelectionFactory(BuilderApi.this).create((String) o, false);
            }
        }, MoreExecutors.directExecutor());
    }


    public void stopPlayback() {
        this.playbackHelper.stopPlayback();
    }


    /**
     * When playback stops, the wizard is notified through its onPlaybackStop hook.
     */
    public void playback(final List<UncompiledWebQueryBrowserAction> actions, final Map<String, Object> inputs, final String startUrl, final Credentials credentials) {
        this.playbackHelper.playback(actions, inputs, startUrl, credentials, new Runnable() {
            @Override
            public final void run() {
                evaluateInWizard("syvifen.onPlaybackStop()");
            }
        });
    }


    /**
     * Same as playback, except that the playback follows a page URL pattern and its result
     * properties.
     */
    public void playbackURLPattern(final String pageUrl, final List<ResultField> properties, final Map<String, Object> inputs, final String startUrl, final Credentials credentials) {
        this.playbackHelper.playback(pageUrl, properties, inputs, startUrl, credentials, new Runnable() {
            @Override
            public final void run() {
                evaluateInWizard("syvifen.onPlaybackStop()");
            }
        });
    }


    public void updateActions(final UncompiledWebQueryBrowserAction uncompiledWebQueryBrowserAction, final List<UncompiledWebQueryBrowserAction> list) {
        this.playbackHelper.updateActions(uncompiledWebQueryBrowserAction, list);
    }


    /**
     * Shown on the UI thread. The caller does not wait for it to close.
     */
    public void alert(final String message) {
        BrowserManager.runOnUiThread(new AlertBox(this, message));
    }


    /**
     * Maps a page function name through the script injector, so the calls match the names under
     * which its scripts were injected.
     */
    final String scriptFunctionName(final String name) {
        return this.builderTab.getScriptInjector().obfuscate(name);
    }


    /**
     * Returns null when the generator finds nothing to report. Otherwise each match becomes a
     * [start, end, text] list, for example a match "abcd" at 3 to 7 becomes [3, 7, "abcd"].
     */
    public ConvertedMatches generateMatches(final String text, final String regexp, final boolean ignoreCase, final boolean outsideTagsOnly) {
        final MatchGenerator.Result result = new MatchGenerator().generate(text, regexp, ignoreCase, outsideTagsOnly);
        if (result == null) {
            return null;
        }
        final ConvertedMatches convertedMatches = new ConvertedMatches();
        convertedMatches.setHtml(result.html);
        convertedMatches.setList(new ArrayList(result.matches.size()));
        for (final MatchGenerator.Result.Match match : result.matches) {
            convertedMatches.getList().add(Arrays.<Object>asList(match.start, match.end, match.text));
        }
        return convertedMatches;
    }


    public void enableExtractorToggleButton(final boolean enabled) {
        this.message(ViewType.CONTROL, new Message("extractor.enabled", enabled));
    }


    public void onLoad(final String url, final String description) {
        this.onLoadHandler.run(url, description);
    }


    public WebQueryConfiguration getCompiledConfiguration() {
        if (lastCompilationOutput == null) {
            return null;
        }
        return this.lastCompilationOutput.compiled;
    }


    public WebQueryUncompiledConfiguration getUncompiledConfiguration() {
        if (lastCompilationOutput == null) {
            return null;
        }
        return lastCompilationOutput.uncompiled;
    }


    /**
     * A non-null title overrides the extracted page's title. A null title keeps it.
     */
    public Page extractPage(final String title, final int pageNumber) {
        final Page page = this.extractAt(pageNumber).getPage();
        if (title != null) {
            page.setTitle(title);
        }
        return page;
    }


    /**
     * Extracts the given page number from the captured raw page with the last compilation. When
     * there is no compilation or no raw page, or the parser returns null, an empty extraction with
     * the current schema is used instead.
     */
    private PageExtraction extractAt(final int pageNumber) {
        final WebQueryCompiler.CompilationOutput lastCompilationOutput = this.lastCompilationOutput;
        final RawPage rawPage = this.capturingHelper.getRawPage();
        if (lastCompilationOutput != null && rawPage != null) {
            final UUID connectorGuid = this.getUncompiledConfiguration().getConnectorGuid();
            final String url = rawPage.getUrl();
            final Document dom = rawPage.getDom();
            final Page page = this.parser.fetchPage(new Parser.ParseParameter(connectorGuid, null, pageNumber, url, dom, lastCompilationOutput.compiled), lastCompilationOutput.compiledScraper, this.getCompiledConfiguration().getQueryType());
            if (page == null) {
                return this.emptyExtraction();
            }
            // The raw page content is kept as the page source next to the parsed results.
            page.setSource(rawPage.getContent());
            return new PageExtraction(page, PublishRequestBuilder.buildSchema(lastCompilationOutput.uncompiled, null), this.chooseDisplayPage(page));
        }
        return this.emptyExtraction();
    }


    /**
     * Dereferences lastCompilationOutput to build the schema, so even the empty result needs a
     * prior compile.
     */
    private PageExtraction emptyExtraction() {
        final WebQueryCompiler.CompilationOutput lastCompilationOutput = this.lastCompilationOutput;
        return new PageExtraction(new Page(), PublishRequestBuilder.buildSchema(lastCompilationOutput.uncompiled, null), this.chooseDisplayPage(new Page()));
    }


    /**
     * In simple and multi-simple modes the page is compared with itself. Other modes use the
     * stored regression page, which may be null.
     */
    private Page chooseDisplayPage(final Page page) {
        if (this.isSimpleMode()) {
            return page;
        }
        return this.regressionCheckPage;
    }


    /**
     * Consecutive equal actions are forwarded once; two identical clicks in a row reach the wizard
     * as one.
     */
    public void onAction(final UncompiledWebQueryBrowserAction uncompiledWebQueryBrowserAction) {
        if (recording) {
            if (Objects.equal(this.lastAction, uncompiledWebQueryBrowserAction)) {
                return;
            }
            this.lastAction = uncompiledWebQueryBrowserAction;
            this.evaluateInWizard("syvifen.onAction(" + BrowserManager.getJsonCodec().toJson(uncompiledWebQueryBrowserAction) + ");");
        }
    }


    /**
     * Recompiles without replacing the saved previous configuration.
     */
    public RecompileResult recompile(final WebQueryUncompiledConfiguration webQueryUncompiledConfiguration) {
        return this.recompileAndInject(webQueryUncompiledConfiguration, false);
    }


    /**
     * The wizard is refocused before it is told about the selection.
     */
    public void selection(final boolean selected) {
        this.refocusBrowser();
        this.message(ViewType.WIZARD, new Message("selection", selected));
    }


    /**
     * Blurs the focused element inside the wizard page, then gives keyboard focus to the wizard
     * browser widget.
     */
    final void refocusBrowser() {
        BrowserManager.runOnUiThread(new Callable<Object>() {
            @Override
            public final Object call() {
                builderTab.getWizardBrowser().execute("document.activeElement.blur();");
                builderTab.getWizardBrowser().setFocus();
                return null;
            }
        });
    }


    /**
     * Recompiles under the lock and reports whether the configuration changed, the auto-detected
     * data container (if any), and the compiled configuration with default values removed. A null
     * configuration returns null without compiling.
     */
    @SneakyThrows
    public RecompileResult recompileAndInject(final WebQueryUncompiledConfiguration configuration, final boolean keepAsPrevious) {
        synchronized (lock) {
            if (configuration != null) {
                // The global prerender setting is stamped on the configuration before the snapshot
                // and the compile, so both see the same flag.
                configuration.setPrerendered(BrowserManager.getInstance().prerender);
            }
            if (keepAsPrevious) {
                this.previousConfiguration = BrowserManager.getJsonCodec().deepCopy(configuration);
            }
            if (configuration == null) {
                return null;
            }
            // Compiling, re-extraction and table injection all complete before the result is
            // built.
            final boolean changed = new RecompileTask(configuration).refresh();
            // The container configuration is returned only when table extraction is not locked and
            // a table DOM exists. Otherwise it is null.
            final AutoDataContainerConfiguration autoDataContainerConfiguration = !configuration.isTableExtractionLocked()
                    && configuration.getTableDOM() != null && this.lastCompilationOutput != null && this.lastCompilationOutput.uncompiled != null
                    ? this.lastCompilationOutput.uncompiled.getAutoDataContainerConfiguration() : null;
            return new RecompileResult(changed, autoDataContainerConfiguration, this.toCleanedMap(this.lastCompilationOutput.compiled));
        }
    }


    /**
     * Converts the compiled configuration to a plain map and removes every entry equal to a
     * freshly constructed default: at the top level, in playback, in extraction, and in each
     * SIMPLE result pipeline stage and its configuration.
     */
    private Map<String, Object> toCleanedMap(final WebQueryConfiguration webQueryConfiguration) {
        if (webQueryConfiguration == null) {
            return null;
        }
        final Map plainObject = (Map) BrowserManager.getJsonCodec().toPlainObject(webQueryConfiguration);
        this.removeDefaults(plainObject, new WebQueryConfiguration());
        this.removeDefaults((Map) plainObject.get("playback"), new Playback());
        this.removeDefaults((Map) plainObject.get("extraction"), new Scraper());
        final List resultPipeline = (List) ((Map) plainObject.get("extraction")).get("resultPipeline");
        if (resultPipeline == null) {
            return plainObject;
        }
        // Defaults for a SIMPLE stage are a stage config whose configuration is a default
        // SimpleScraperPipelineStageConfig converted to a map, so they compare as plain maps.
        final Scraper.PipelineStageConfig simpleStageDefaults = new Scraper.PipelineStageConfig().setConfiguration(BrowserManager.getJsonCodec().convert(new SimpleScraperPipelineStageConfig(), Map.class));
        for (final Map map : (List<Map>) resultPipeline) {
            if (map.get("type").equals("SIMPLE")) {
                this.removeDefaults(map, simpleStageDefaults);
                this.removeDefaults((Map) map.get("configuration"), simpleStageDefaults.getConfiguration());
            }
        }
        return plainObject;
    }


    /**
     * Removes each key whose value equals the default's value for that key. Example: default
     * {timeout: 30, name: null} and map {timeout: 30, name: "x"} leave {name: "x"}.
     */
    @SuppressWarnings("unchecked")
    private void removeDefaults(final Map<String, Object> map, final Object o) {
        if (map == null) {
            return;
        }
        final Map<?, ?> plainObject = (Map<?, ?>) BrowserManager.getJsonCodec().toPlainObject(o);
        for (final Map.Entry<?, ?> entry : plainObject.entrySet()) {
            if (Objects.equal(map.get(entry.getKey()), entry.getValue())) {
                map.remove(entry.getKey());
            }
        }
    }


    /**
     * URL resolution against the base follows java.net.URL rules: the base's last path segment is
     * replaced unless it ends with '/'.
     */
    @SneakyThrows
    public void showData() {
        this.openTab(new URL(new URL(BrowserManager.getInstance().baseUrl), "data/mine?id=" + this.getUncompiledConfiguration().getConnectorGuid()).toString());
    }


    @SneakyThrows
    public void showDataSet() {
        this.openTab(new URL(new URL(BrowserManager.getInstance().dataUrl), "set/?mode=loadSource&source=" + this.getUncompiledConfiguration().getConnectorGuid()).toString());
    }


    @SneakyThrows
    public boolean confirm(final String message) {
        return (Boolean) BrowserManager.runOnUiThread(new ConfirmBox(this, message)).get();
    }


    /**
     * The preview's cookie store depends on login. For login-required configurations, extractor
     * mode gets no cookie store and other modes share the tab's session cookies. Configurations
     * without login get a fresh empty store.
     */
    public void showPreview(final boolean show, final Credentials credentials) {
        CookieApi cookieApi;
        if (PublishRequestBuilder.requiresLogin(this.getUncompiledConfiguration())) {
            if (this.isExtractorMode()) {
                cookieApi = null;
            } else {
                cookieApi = this.getBuilderTab().cookieApi;
            }
        } else {
            cookieApi = new CookieApi();
        }
        builderTab.showPreview(show, cookieApi);
    }


    public void hidePreview() {
        builderTab.hidePreview();
    }


    /**
     * Capture always extracts page 1.
     */
    final void updateExtraction() {
        this.extraction = this.extractAt(1);
    }


    /**
     * Highlights are stored but not applied here. While capturing, the recompile's refresh
     * reapplies them.
     */
    public RecompileResult recompileAndHighlight(final WebQueryUncompiledConfiguration webQueryUncompiledConfiguration, final HighlightsDefinition highlightsDefinition) {
        if (highlightsDefinition != null) {
            this.highlightingHelper.setHighlights(highlightsDefinition);
        }
        return this.recompile(webQueryUncompiledConfiguration);
    }


    /**
     * Runs the query examples against the current compilation under the lock, sends the result to
     * the extractor pane, and returns it. It returns null before the first compile.
     */
    public Regressions checkForRegression() {
        synchronized (lock) {
            final WebQueryCompiler.CompilationOutput lastCompilationOutput = this.lastCompilationOutput;
            if (lastCompilationOutput == null) {
                return null;
            }
            final RegressionFormer regressionFormer = new RegressionFormer();
            final QueryExamples queryExamples = this.getUncompiledConfiguration().getQueryExamples();
            final Regressions regressions = regressionFormer.checkForRegression(queryExamples, this.parser, lastCompilationOutput.compiledScraper, this.getCompiledConfiguration());
            this.message(ViewType.EXTRACTOR, new Message("query-regressions", regressions));
            return regressions;
        }
    }


    /**
     * Unlike checkForRegression, this does not take the lock. The page examples are converted
     * lazily through a Lists.transform view as the checker reads them.
     */
    public List<QueryRegression> checkForPageRegression() {
        final WebQueryCompiler.CompilationOutput lastCompilationOutput = this.lastCompilationOutput;
        if (lastCompilationOutput == null) {
            return Collections.<QueryRegression>emptyList();
        }
        final RegressionFormer regressionFormer = new RegressionFormer();
        final List pageExamples = lastCompilationOutput.uncompiled.getPageExamples();
        final CompiledScraper compiledScraper = lastCompilationOutput.compiledScraper;
        final WebQueryConfiguration compiledConfiguration = this.getCompiledConfiguration();
        final boolean simpleMode = this.isSimpleMode();
        final List regressions = regressionFormer.checkExamples(new Regressions(), Lists.transform(pageExamples, new PageToQueryExample(regressionFormer)), this.parser, compiledScraper, compiledConfiguration, simpleMode);
        this.message(ViewType.EXTRACTOR, new Message("page-regressions", regressions));
        return regressions;
    }


    /**
     * The popup is created on the display thread and loaded into the builder tab.
     */
    public void openGifPopup(final String title, final String description, final String image) {
        this.runAsync(new Runnable() {
            @Override
            public final void run() {
                new GifViewTab(title, description, image).load(builderTab);
            }
        });
    }


    /**
     * Clicks the wizard's focused element through the page's $ function, then forces focus back to
     * the wizard browser.
     */
    public void pressEnter() {
        this.evaluateInWizard("$(document.activeElement).click();");
        this.runAsync(new Runnable() {
            @Override
            public final void run() {
                builderTab.getWizardBrowser().forceFocus();
            }
        });
    }


    /**
     * Each mode check returns false before the first compile.
     */
    final boolean isExtractorMode() {
        return this.lastCompilationOutput != null && lastCompilationOutput.uncompiled.getMode() == Mode.EXTRACTOR;
    }


    final boolean isJavascriptDisabled() {
        return this.lastCompilationOutput != null && lastCompilationOutput.uncompiled.isJavascriptDisabled();
    }


    final boolean isJavascriptDisabledForResultsPage() {
        return this.lastCompilationOutput != null && lastCompilationOutput.uncompiled.isJavascriptDisabledForResultsPage();
    }


    final boolean isSimpleMode() {
        // Simple mode covers both SIMPLE and MULTI_SIMPLE.
        return this.lastCompilationOutput != null && (lastCompilationOutput.uncompiled.getMode() == Mode.SIMPLE || this.lastCompilationOutput.uncompiled.getMode() == Mode.MULTI_SIMPLE);
    }


    final boolean isConnectorMode() {
        return this.lastCompilationOutput != null && lastCompilationOutput.uncompiled.getMode() == Mode.CONNECTOR;
    }


    final boolean isCrawlerMode() {
        return this.lastCompilationOutput != null && lastCompilationOutput.uncompiled.getMode() == Mode.CRAWLER;
    }


    /**
     * Sends the extractor pane a results message built from the current extraction. It is skipped
     * while capturing with highlighting locked, or before any compile. Without a page, an empty
     * table is sent with one column per result field, or 2 when there are none (0 fields give 2
     * columns, 3 fields give 3).
     */
    public void injectIntoTable() {
        final ResultsTableRenderer resultsTableRenderer = new ResultsTableRenderer();
        if (this.isCapturing() && this.getHighlightingHelper().isLocked()) {
            return;
        }
        if (this.lastCompilationOutput == null) {
            return;
        }
        String emptyTable = null;
        String renderedTable = null;
        ConnectorVersion.Schema schema;
        if (this.extraction == null) {
            schema = PublishRequestBuilder.buildSchema(this.lastCompilationOutput.uncompiled, null);
        } else {
            schema = this.extraction.getSchema();
        }
        Page currentExtraction;
        if (this.extraction == null) {
            currentExtraction = new Page();
        } else {
            currentExtraction = this.extraction.getPage();
        }
        if (this.extraction != null && this.extraction.getPage() != null) {
            // With regression results, the table compares them against the current page. Otherwise
            // the page's results are compared with themselves.
            if (this.extraction.getRegressionCheckPage() != null && this.extraction.getRegressionCheckPage().getResults() != null) {
                renderedTable = resultsTableRenderer.render(this.extraction.getRegressionCheckPage().getResults(), this.extraction.getPage().getResults(), this.extraction.getSchema().getOutputProperties(), this.lastCompilationOutput.uncompiled.getMappingMode());
            } else {
                renderedTable = resultsTableRenderer.render(this.extraction.getPage().getResults(), this.extraction.getPage().getResults(), this.extraction.getSchema().getOutputProperties(), this.lastCompilationOutput.uncompiled.getMappingMode());
            }
        } else {
            emptyTable = ResultsTableHelper.emptyTable((this.lastCompilationOutput.uncompiled.getResultFields().isEmpty()) ? 2 : this.lastCompilationOutput.uncompiled.getResultFields().size());
        }
        final Results results = new Results(schema, currentExtraction, (renderedTable != null) ? renderedTable : emptyTable, this.lastCompilationOutput.uncompiled);
        // An identical Results value is not sent again, so repeated refreshes without changes
        // produce one message.
        if (Objects.equal(this.tableHelper.lastResults, results)) {
            return;
        }
        this.tableHelper.lastResults = results;
        this.message(ViewType.EXTRACTOR, new Message("results", results));
    }


    /**
     * The wizard always receives a page; an empty Page stands in when nothing is extracted.
     */
    final void showCurrentResults() {
        this.message(ViewType.WIZARD, new Message("results", (this.getCurrentExtraction() == null) ? new Page() : this.getCurrentExtraction()));
    }


    /**
     * Goes through onAction, so it is forwarded only while recording and only when it differs from
     * the previous action.
     */
    public void onBrowseTo(final String url) {
        final UncompiledWebQueryBrowserAction uncompiledWebQueryBrowserAction = new UncompiledWebQueryBrowserAction();
        uncompiledWebQueryBrowserAction.setType(BrowserAction.Type.PAGE_CHANGE);
        uncompiledWebQueryBrowserAction.setValue(url);
        this.onAction(uncompiledWebQueryBrowserAction);
    }


    /**
     * A blank format yields an empty string. Invalid formats surface as a checked Exception
     * carrying the formatter's message.
     */
    public String dateFormat(final String format) throws Exception {
        if (format.trim().isEmpty()) {
            return "";
        }
        try {
            return new DateFormatter(format).format(System.currentTimeMillis());
        } catch (IllegalArgumentException ex) {
            throw new Exception(ex.getMessage());
        }
    }


    public void setWizardHeight(final int height) {
        builderTab.setWizardHeight(height);
    }


    /**
     * Every query type other than HTML counts as API, so isApi and isPrerendered are never both
     * true.
     */
    public boolean isApi() {
        return this.getUncompiledConfiguration() != null && this.getUncompiledConfiguration().getQueryType() != Scraper.QueryType.HTML;
    }


    public boolean isPrerendered() {
        return this.getUncompiledConfiguration() != null && this.getUncompiledConfiguration().getQueryType() == Scraper.QueryType.HTML && this.getUncompiledConfiguration().isPrerendered();
    }


    public void setGuessSimpleData(final boolean b) {
    }


    public BaseView getBuilderTab() {
        return this.builderTab;
    }


    public HighlightingHelper getHighlightingHelper() {
        return this.highlightingHelper;
    }


    public ResultsTableHelper getTableHelper() {
        return this.tableHelper;
    }


    // Created lazily on first use.
    public BrowserHelper getBrowserHelper() {
        // The second read inside the monitor makes sure that threads racing past the first null
        // check create only one helper.
        Object browserHelper = this.browserHelperHolder.get();
        if (browserHelper == null) {
            synchronized (this.browserHelperHolder) {
                browserHelper = this.browserHelperHolder.get();
                if (browserHelper == null) {
                    browserHelper = new BrowserHelper(this);
                    this.browserHelperHolder.set(browserHelper);
                }
            }
        }
        return (BrowserHelper) (browserHelper == this.browserHelperHolder ? null : browserHelper);
    }


    public CapturingHelper getCapturingHelper() {
        return this.capturingHelper;
    }


    public PlaybackHelper getPlaybackHelper() {
        return this.playbackHelper;
    }


    /**
     * Takes effect at the next extraction, through chooseDisplayPage.
     */
    public void setRegressionCheck(final Page regressionCheckPage) {
        this.regressionCheckPage = regressionCheckPage;
    }


    public boolean isLoaded() {
        return this.loaded;
    }


    public void setLoaded(final boolean loaded) {
        this.loaded = loaded;
    }


    public WebQueryCompiler.CompilationOutput getLastCompilationOutput() {
        return this.lastCompilationOutput;
    }


    public boolean isCapturing() {
        return this.capturing;
    }


    public boolean isRecording() {
        return this.recording;
    }


    public boolean isRecordingLoginSteps() {
        return this.recordingLoginSteps;
    }
}
