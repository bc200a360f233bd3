/*
 * Drives the real builder window through the pages' JavaScript bridge. One setup starts the UI
 * against a local HTTP server and finds the builder tab. Each test then calls builder, crawler,
 * cookie or IO APIs and waits for answers, events, or the page browser's state. The builder page
 * stores callback answers by id in window.answers and notifications in window.events, and ask,
 * answer and events read them back through evaluate on the display thread. All tests share one
 * window, so most start by recompiling the configuration they need.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.json.JsonCodec;
import app.webquery.TrainingPages;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.api.browser.IOApi;
import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The builder window with a plain builder page that calls the builder and crawler APIs as the maker's page does,
 * and a page-side script that reports loads and plays actions back; the pages to work on are list pages.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BuilderWindowIT {
    /**
     * Fixed connector GUID put into each configuration and passed back to builder.data to reopen
     * the encrypted one.
     */
    static final String UUID = "3c1f6a0e-2b7d-4e59-8a41-b12000000009";
    /**
     * ask(id, api, method, ...args) calls callJavaApi with a callback that stores {result, error}
     * under answers[id], passing arguments after the third on. window.syvifen logs playback calls
     * as events, and each io-crawler-* DOM event is logged with its JSON detail.
     */
    static final String BUILDER_PAGE = "<html><body><script>window.answers = {}; window.events = [];"
            + "window.ask = function (id, api, method) { callJavaApi.apply(window, [api, method, function (r, e) { answers[id] = {result: r, error: e}; }]"
            + ".concat([].slice.call(arguments, 3))); };"
            + "window.syvifen = {onAction: function (a) { events.push('onAction ' + a.type); }, onPlaybackStop: function () { events.push('onPlaybackStop'); },"
            + " clearRequests: function () { events.push('clearRequests'); }};"
            + "['default-config', 'cols', 'stop', 'error'].forEach(function (n) { document.addEventListener('io-crawler-' + n, function (e) {"
            + " events.push('io-crawler-' + n + ' ' + JSON.stringify(e.detail)); }); });</script></body></html>";
    /**
     * Reports each real page load to builder.onLoad. Playback calls updateActions with each action
     * and the remaining ones. When the action's value is a different URL it navigates and stops
     * there; otherwise it steps on to the next action.
     */
    static final String PAGE_SCRIPT = "if (location.href != 'about:blank') callJavaApi('builder', 'onLoad', location.href, document.title);"
            + "window.syvifen_stopPlayback = function () {};"
            + "window.syvifen_playback = function (actions) { var next = function (rest) { if (!rest.length) return; var a = rest[0];"
            + " callJavaApi('builder', 'updateActions', function () { if (a.value && a.value != location.href) location.href = a.value; else next(rest.slice(1)); },"
            + " a, rest.slice(1)); }; next(actions); };"
            // capture: the page is read but for ?unreadable, and its rows highlighted, each in the title
            + "window.syvifen_captureOn = window.syvifen_setLazyImageAttributes = window.syvifen_captureOff = function () { return true; };"
            + "window.syvifen_outerXHTML = function (node) { if (location.search == '?unreadable') { document.title = 'unreadable'; throw 'unreadable'; } return node.outerHTML; };"
            + "window.syvifen_highlightResults = function () { document.title = 'highlighted'; return 2; };"
            + "window.syvifen_unhighlightResults = function () { document.title = 'unhighlighted'; };"
            + "window.syvifen_unhighlightFields = function () {};";
    // stands in for XULRunner's chrome in the control browser: its history, bookmark and cookie services, and an alert that waits for no one
    static final String CHROME = "window.added = []; window.alert = function () {};"
            + "var service = function (s) { return {getService: function () { return s; }}; };"
            + "window.Components = {interfaces: {}, classes: {'@mozilla.org/cookiemanager;1': service({add: function () { added.push([].slice.call(arguments)); }}),"
            + " '@mozilla.org/browser/nav-bookmarks-service;1': service({bookmarksMenuFolder: 2}),"
            + " '@mozilla.org/browser/nav-history-service;1': service({getNewQuery: function () { return {setFolders: function () {}}; },"
            + "  getNewQueryOptions: function () { return {}; }, executeQuery: function (query, options) { return {root: {childCount: options.maxResults,"
            + "  getChild: function (i) { return {uri: 'http://visited/' + i, title: 'visited', time: 1000}; }}}; }})}};";

    HttpServer server;
    String site;
    Display display;
    BuilderPage view;
    /**
     * Source of the ids a1, a2, and so on; the counter is shared across tests because the page
     * keeps every answer.
     */
    final AtomicInteger asked = new AtomicInteger();

    /**
     * The PER_CLASS lifecycle lets this non-static method run once and keep the window in fields
     * for every test.
     */
    @BeforeAll
    void openTheBuilderPage(@TempDir Path home) throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display, e.g. xvfb-run");
        // index.html links to both fruit pages for the crawl, and hashbang.html links with a #!
        // fragment.
        Map<String, String> pages = ImmutableMap.of(
                "/builder.html", BUILDER_PAGE,
                "/extractor.html", "<html><body></body></html>",
                "/page.js", PAGE_SCRIPT,
                "/index.html", "<html><body><a href=\"fruit1.html\">1</a> <a href=\"fruit2.html\">2</a></body></html>",
                "/fruit1.html", TrainingPages.listPage("Apple", "1.50", "Banana", "0.25"),
                "/fruit2.html", TrainingPages.listPage("Cherry", "3.00", "Damson", "2.10"),
                "/hashbang.html", "<html><body><a href=\"fruit2.html#!page=2\">2</a></body></html>");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            // Unknown paths get a 404 with an empty body.
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            // .js paths are served as JavaScript so the browser runs page.js.
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".js") ? "text/javascript" : "text/html; charset=UTF-8");
            // A length of -1 tells HttpServer that no body follows, which an empty response needs.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points storage under user.home at the temporary directory.
        System.setProperty("user.home", home.toString());
        for (String key : new String[]{"browser.workflow.url", "browser.barn.url"}) {
            System.setProperty(key, site);
        }
        // The api and data URLs end in '/', while the workflow and barn URLs do not.
        for (String key : new String[]{"browser.api.url", "browser.data.url"}) {
            System.setProperty(key, site + "/");
        }
        System.setProperty("browser.start.url", site + "/index.html");
        System.setProperty("browser.js.url", site + "/page.js");

        // The first argument is the builder page served above.
        BrowserManager manager = new BrowserManager(site + "/builder.html", "1.0.0", null);
        display = manager.display = SwtUI.run().getDisplay();
        display.asyncExec(new StartupTask(manager));
        BrowserJsLoader.loadInBackground();
        AtomicReference<BuilderPage> found = new AtomicReference<>();
        // Polls until a tab holds a BuilderPage whose builder browser defines callJavaApi, which
        // ask needs before it can call anything.
        waitFor(() -> {
            display.syncExec(() -> {
                // tabs is null until startup has built it.
                for (CTabItem item : manager.tabs == null ? new CTabItem[0] : manager.tabs.tabFolder.getItems()) {
                    if (item.getData(TabContent.class.getName()) instanceof BuilderPage) {
                        found.set((BuilderPage) item.getData(TabContent.class.getName()));
                    }
                }
            });
            // evaluate runs its own syncExec, so it is called here, outside the tab lookup.
            return found.get() != null && "true".equals(evaluate(found.get().getBuilderBrowser(), "return String(typeof callJavaApi == 'function')"));
        });
        view = found.get();
    }

    @AfterAll
    void close() {
        // These null checks cover a setup skipped by the display assumption, which leaves the
        // fields unset.
        if (display != null) {
            SwtUI.getInstance().stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void recordingReportsThePageBrowsersActionsAndPlaybackReplaysThemUntilItStops() throws Exception {
        ask("builder", "recompile", configuration(false));
        // Arguments are JavaScript source, so the URL carries its own quotes.
        ask("builder", "startRecording", "false", "'" + site + "/fruit1.html'", "null");
        // The page load reaches the builder page through syvifen.onAction, logged as "onAction
        // PAGE_LOAD".
        waitFor(() -> events().contains("onAction PAGE_LOAD"));
        // the page-side report of a click, sent again should the page have loaded anew before it went
        waitFor(() -> {
            display.syncExec(() -> view.getBrowser().execute("if (window.callJavaApi && !window.clickSent) { window.clickSent = true;"
                    + " callJavaApi('builder', 'onAction', {type: 'CLICK', element: {xpath: '/html/body/a[1]'}}); }"));
            return events().contains("onAction CLICK");
        });
        ask("builder", "stopRecording");

        // Playback loads fruit1 and then changes to fruit2; PAGE_SCRIPT navigates for each value
        // that differs from the current URL.
        String actions = "[{type: 'PAGE_LOAD', value: '" + site + "/fruit1.html'}, {type: 'PAGE_CHANGE', value: '" + site + "/fruit2.html'}]";
        ask("builder", "playback", actions, "{}", "null", "null");
        waitFor(() -> events().contains("onPlaybackStop"));
        AtomicReference<String> url = new AtomicReference<>();
        // After onPlaybackStop the page browser must be on the last action's URL.
        display.syncExec(() -> url.set(view.getBrowser().getUrl()));
        assertEquals(site + "/fruit2.html", url.get());
        // Playback must also have called clearRequests on the builder page.
        assertTrue(events().contains("clearRequests"), events());
    }

    @Test
    void anEncryptedPublishRequestOpensAgainOnlyWithTheRightCredentials() throws Exception {
        // This configuration carries login actions, and makePublishRequest answers with their
        // credentials.
        ask("builder", "recompile", configuration(true));
        String credentials = "{username: 'ann', password: 'secret', domain: '127.0.0.1'}";
        String request = ask("builder", "makePublishRequest", credentials);
        // The answer is JSON holding the result string, so the credential map inside it appears
        // escaped, keyed by domain.
        assertTrue(request.startsWith("{\"result\":\"{\\\"127.0.0.1\\\":{\\\"username\\\":\\\"ann\\\""), request);

        // ask would block waiting for the answer while the credentials dialog is still open, so
        // this call is made by hand with the next id.
        String id = "a" + asked.incrementAndGet();
        // asked.get() - 1 is the id of the makePublishRequest call; the second line of its result
        // is parsed and passed to builder.data with the GUID.
        display.syncExec(() -> view.getBuilderBrowser().execute("var lines = answers.a" + (asked.get() - 1) + ".result.split('\\n');"
                + "ask('" + id + "', 'builder', 'data', '" + UUID + "', JSON.parse(lines[1]))"));
        // a wrong password asks again, the right one opens the configuration with its credentials
        answerCredentialsDialog("ann", "wrong");
        answerCredentialsDialog("ann", "secret");
        String answer = answer(id);
        // The reopened configuration carries the credentials entered in the dialog, with the right
        // password.
        assertTrue(answer.contains("\"authCredentials\":{\"username\":\"ann\",\"password\":\"secret\",\"domain\":\"127.0.0.1\"}"), answer);
    }

    @Test
    void theCrawlerCrawlsTheSiteIntoItsOutputFileAndRefusesABadStartUrl(@TempDir Path out) throws Exception {
        ask("builder", "recompile", configuration(false));
        // The answer must mention fruit1.html, which the configuration holds.
        assertTrue(ask("builder", "initializeCrawler").contains("fruit1.html"));
        waitFor(() -> events().contains("io-crawler-default-config"));

        Path csv = out.resolve("fruit.csv");
        // crawlTemplate admits any page on this server, and dataTemplate keeps data pages to
        // fruit{number}.html at the end of the URL. maxDepth 2 reaches both fruit pages from
        // index.html. JsonCodec quotes and escapes the file paths.
        String config = "{startUrls: ['" + site + "/index.html'], crawlTemplate: ['127.0.0.1:" + server.getAddress().getPort() + "/'],"
                + " dataTemplate: ['127.0.0.1:" + server.getAddress().getPort() + "/fruit{number}.html$'], maxDepth: 2, pause: 0, connections: 1,"
                + " advancedMode: true, local: true, destination: 'CSV', outputFile: " + new JsonCodec().toJson(csv.toString())
                + ", logFile: " + new JsonCodec().toJson(out.resolve("crawl.tsv").toString()) + "}";
        ask("crawler", "run", config);
        waitFor(() -> events().contains("io-crawler-stop"));
        // The cols event names the columns found, name then price.
        assertTrue(events().contains("io-crawler-cols [\"name\",\"price\"]"), events());
        ask("crawler", "stop");
        List<String> rows = Files.readAllLines(csv);
        // Prices arrive as numbers, so 1.50 becomes 1.5, 3.00 becomes 3.0 and 2.10 becomes 2.1.
        // The crawl log is shown if the check fails.
        assertTrue(rows.containsAll(List.of("Apple,1.5", "Banana,0.25", "Cherry,3.0", "Damson,2.1")), rows + "\n" + Files.readString(out.resolve("crawl.tsv")));

        // A start URL that is not a URL is refused with an error event; the space shows in
        // form-encoded form as '+'.
        ask("crawler", "run", config.replace("'" + site + "/index.html'", "'index page'"));
        waitFor(() -> events().contains("io-crawler-error \"Bad start URL: index+page\""));
    }

    @Test
    void capturingHighlightsTheRowsUntilItIsSwitchedOffAndAFailedCaptureEnablesThePageBrowserAgain() throws Exception {
        ask("builder", "recompile", configuration(false));
        ask("builder", "goAndCapture", "'" + site + "/fruit1.html'", "null");
        // PAGE_SCRIPT's highlightResults sets this title once capture has highlighted the rows.
        waitFor(() -> "highlighted".equals(evaluate(view.getBrowser(), "return document.title")));
        ask("builder", "setCapturing", "false", "null");
        // Switching capture off calls unhighlightResults, which retitles the page.
        waitFor(() -> "unhighlighted".equals(evaluate(view.getBrowser(), "return document.title")));

        // With ?unreadable, outerXHTML retitles the page and then throws, so this capture fails.
        ask("builder", "goAndCapture", "'" + site + "/fruit1.html?unreadable'", "null");
        waitFor(() -> {
            AtomicReference<Boolean> enabled = new AtomicReference<>();
            display.syncExec(() -> enabled.set(view.getBrowser().isEnabled()));
            // Both the page browser being enabled again and the failed read must hold.
            return enabled.get() && "unreadable".equals(evaluate(view.getBrowser(), "return document.title"));
        });
        // Switches capture off, so later tests start without it.
        ask("builder", "setCapturing", "false", "null");
    }

    @Test
    void inCrawlerModeAPagesHashBangLinksTakeTheEscapedFragmentForm() throws Exception {
        // Same configuration switched to crawler mode.
        ask("builder", "recompile", configuration(false).replace("\"EXTRACTOR\"", "\"CRAWLER\""));
        display.syncExec(() -> view.getBrowser().setUrl(site + "/hashbang.html"));
        // The #!page=2 link must read as ?_escaped_fragment_=page=2; the test polls the first
        // link's href.
        waitFor(() -> (site + "/fruit2.html?_escaped_fragment_=page=2").equals(evaluate(view.getBrowser(), "return String(document.links[0] && document.links[0].href)")));
    }

    @Test
    void historyAndBookmarksAreQueriedWithTheOptionsGiven() throws Exception {
        Browser programs = BrowserManager.getInstance().controlBrowser;
        // controlBrowser is swapped for a browser running CHROME and restored in finally.
        BrowserManager.getInstance().controlBrowser = standInChrome();
        try {
            IOApi io = new IOApi(null);
            // CHROME's executeQuery returns as many children as maxResults, so each total equals
            // the maxResults given: 2 for history, 3 for bookmarks.
            assertEquals(2, ((Number) io.getHistory(Map.<String, Object>of("maxResults", 2)).get().get("total")).intValue());
            assertEquals(3, ((Number) io.getBookmarks(Map.<String, Object>of("maxResults", 3)).get().get("total")).intValue());
        } finally {
            // Disposes the shell of the CHROME browser before the program's browser is put back.
            display.syncExec(() -> BrowserManager.getInstance().controlBrowser.getShell().dispose());
            BrowserManager.getInstance().controlBrowser = programs;
        }
    }

    @Test
    void stopRecordingCopiesTheCookieApisSessionCookiesAsSessionCookiesAndTheOthersWithTheirExpiry() throws Exception {
        Browser programs = BrowserManager.getInstance().controlBrowser;
        Browser chrome = BrowserManager.getInstance().controlBrowser = standInChrome();
        try {
            // Two Set-Cookie lines split by a newline: visit has no expiry, while user has Max-Age
            // 3600.
            ask("cookie", "set", "'" + site + "/'", "'visit=1; Path=/\\nuser=ann; Path=/; Max-Age=3600'");
            // stopRecording copies the cookies into the CHROME cookie manager, whose add records
            // its arguments.
            ask("builder", "stopRecording");
            // name, session, and the minutes until a lasting cookie expires
            assertEquals("user false 60,visit true", evaluate(chrome, "return added.map(function (a) {"
                    + " return a[2] + ' ' + a[6] + (a[6] ? '' : ' ' + Math.round((a[7] - Date.now() / 1000) / 60)); }).sort().join()"));
        } finally {
            display.syncExec(() -> chrome.getShell().dispose());
            BrowserManager.getInstance().controlBrowser = programs;
        }
    }

    /** A control browser with the stand-in chrome, in place of the program's, which an earlier chrome script's alert may still hold. */
    Browser standInChrome() throws Exception {
        AtomicReference<Browser> chrome = new AtomicReference<>();
        display.syncExec(() -> {
            // Each call makes a new shell, which the caller disposes in finally.
            chrome.set(new Browser(new Shell(display), SWT.NONE));
            chrome.get().setText("<html><body><script>" + CHROME + "</script></body></html>");
        });
        // Waits until the script has defined Components, so the browser is ready before use.
        waitFor(() -> "object".equals(evaluate(chrome.get(), "return typeof Components")));
        return chrome.get();
    }

    /** A configuration trained on the first list page, in extractor mode, with recorded login steps or none. */
    String configuration(boolean login) {
        JsonCodec json = new JsonCodec();
        @SuppressWarnings("unchecked")
        Map<String, Object> cfg = json.convert(TrainingPages.trainedConfiguration(), Map.class);
        cfg.put("connectorGuid", UUID);
        cfg.put("mode", "EXTRACTOR");
        cfg.put("url", site + "/fruit1.html");
        // Both fruit pages are listed as page examples.
        cfg.put("pageExamples", List.of(ImmutableMap.of("pageUrl", site + "/fruit1.html"), ImmutableMap.of("pageUrl", site + "/fruit2.html")));
        if (login) {
            cfg.put("loginBrowserActions", List.of(ImmutableMap.of("type", "SET_INPUT_FIELD", "value", "ann"), ImmutableMap.of("type", "SET_PASSWORD", "value", "secret")));
        }
        return json.toJson(cfg);
    }

    /** Calls an API from the builder page with a callback, and waits for the answer. */
    String ask(String api, String method, String... args) throws Exception {
        String id = "a" + asked.incrementAndGet();
        // Arguments are spliced as JavaScript source, so strings must carry their own quotes.
        StringBuilder call = new StringBuilder("ask('" + id + "', '" + api + "', '" + method + "'");
        for (String arg : args) {
            call.append(", ").append(arg);
        }
        display.syncExec(() -> view.getBuilderBrowser().execute(call + ")"));
        String answer = answer(id);
        // The answer passes when its error is null or absent.
        assertTrue(answer.contains("\"error\":null") || !answer.contains("\"error\""), method + ": " + answer);
        return answer;
    }

    String answer(String id) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        waitFor(() -> {
            // answers[id] || null stringifies to "null" until the callback has stored a value.
            answer.set(evaluate(view.getBuilderBrowser(), "return JSON.stringify(answers['" + id + "'] || null)"));
            return !"null".equals(answer.get());
        });
        return answer.get();
    }

    String events() {
        // Events are returned one per line.
        return evaluate(view.getBuilderBrowser(), "return events.join('\\n')");
    }

    String evaluate(Browser browser, String script) {
        AtomicReference<Object> result = new AtomicReference<>();
        display.syncExec(() -> result.set(browser.evaluate(script)));
        // String.valueOf turns a null result into "null".
        return String.valueOf(result.get());
    }

    /** Fills in the two-field credentials dialog once it is open, and presses its OK button. */
    void answerCredentialsDialog(String user, String password) throws Exception {
        AtomicReference<Shell> dialog = new AtomicReference<>();
        waitFor(() -> {
            display.syncExec(() -> {
                for (Shell shell : display.getShells()) {
                    // The dialog is a visible shell with five children whose second is a Text;
                    // children 1 and 2 take the user and password, and child 3 is pressed as OK.
                    if (shell.isVisible() && shell.getChildren().length == 5 && shell.getChildren()[1] instanceof Text) {
                        dialog.set(shell);
                    }
                }
            });
            return dialog.get() != null;
        });
        display.syncExec(() -> {
            Control[] fields = dialog.get().getChildren();
            ((Text) fields[1]).setText(user);
            ((Text) fields[2]).setText(password);
            // A Selection event with no extra data makes the button act as if clicked.
            fields[3].notifyListeners(SWT.Selection, new Event());
        });
        // Waiting until the dialog is disposed keeps the next call from finding this same shell.
        waitFor(() -> {
            AtomicReference<Boolean> closed = new AtomicReference<>();
            display.syncExec(() -> closed.set(dialog.get().isDisposed()));
            return closed.get();
        });
    }

    /**
     * Polls every 200 ms and fails with "timed out" after 60 seconds. The condition runs on the
     * calling thread, so it must reach widgets through syncExec.
     */
    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }
}
