/*
 * Runs the whole builder UI against a local HTTP server that serves the builder page, a page-side
 * script and a three-row list page. It checks that capturing the list page and training on two of
 * its rows extracts all three names. System properties point the service URLs at the server and
 * user.home at a temporary directory. The test polls the builder tab's title on the SWT display
 * thread until it holds '|' or 40 seconds pass.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.webquery.TrainingPages;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuilderCaptureTest {

    /**
     * JavaScript expression, spliced into the builder page, that builds one row's HTML from the
     * name and price variables for each example's resultHTML.
     */
    private static final String ROW = "'<div class=\"item\"><span class=\"name\">' + name + '</span><span class=\"price\">' + price + '</span></div>'";

    // the page browser's script: what the capture reads, the selected row, and the report of each page load
    private static final String PAGE_SCRIPT = "window.syvifen_captureOn = function () { return true; };"
            + "window.syvifen_setLazyImageAttributes = function () { return true; };"
            + "window.syvifen_outerXHTML = function (node) { return node.outerHTML; };"
            + "window.syvifen_unhighlightResults = window.syvifen_unhighlightFields = function () { return true; };"
            + "window.syvifen_highlightResults = function (ignore, xpaths) { return document.evaluate('count(' + xpaths[0] + ')', document, null, 1, null).numberValue; };"
            + "window.syvifen_captureSelection = function () { return JSON.stringify({xpaths: ['/html/body/div[1]/div[2]']}); };"
            + "callJavaApi('builder', 'onLoad', location.href, document.title);";

    // the builder page: starts a configuration, captures the list page, then trains on two rows and reads the rows back
    private static String builderPage(String listUrl) {
        // Traced: captureSelection gives the second div, which becomes the second row example
        // after the first div. The two field examples name Apple and Banana, and the final title
        // is the captured URL, then '|', then the extracted names joined by commas.
        return "<html><head><title>builder</title><script>"
                + "var list = '" + listUrl + "', cfg = {mode: 'EXTRACTOR', mappingMode: 'MULTI', url: list, resultExamples: [], resultFields: []};"
                + "function example(name, price) { return {xpaths: ['/span[1]'], resultHTML: " + ROW + ", selectedHTML: name}; }"
                + "document.addEventListener('io-load', function () {"
                + "  callJavaApi('builder', 'recompile', function () { callJavaApi('builder', 'goAndCapture', function () {}, list, null); }, cfg);"
                + "});"
                + "window.onMessage = function (message) {"
                + "  if (message.id != 'initCapture') return;"
                + "  callJavaApi('builder', 'captureElementSelection', function (row) {"
                + "    cfg.resultExamples = [{xpaths: ['/html/body/div[1]/div[1]']}, row];"
                + "    cfg.resultFields = [{property: 'name', type: 'STRING', examples: [example('Apple', '1.50'), example('Banana', '0.25')]}];"
                + "    callJavaApi('builder', 'recompile', function () {"
                + "      callJavaApi('builder', 'extractPage', function (page) {"
                + "        document.title = message.data.url + '|' + page.results.map(function (r) { return r.name; }).join(',');"
                + "      }, 'Fruit', 1);"
                + "    }, cfg);"
                + "  });"
                + "};"
                + "</script></head><body>builder</body></html>";
    }

    @Test
    void theBuilderPageCapturesAPageAndReadsTheRowsTrainedOnIt(@TempDir Path home) throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display, e.g. xvfb-run");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is already bound when create returns, so the URL can be built before start.
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only these paths have content; any other path gets a plain start page.
        Map<String, String> pages = ImmutableMap.of(
                "/builder.html", builderPage(site + "/list.html"),
                "/extractor.html", "<html><body>extractor</body></html>",
                "/browser.js", PAGE_SCRIPT,
                "/list.html", TrainingPages.listPage("Apple", "1.50", "Banana", "0.25", "Cherry", "3.00"));
        server.createContext("/", exchange -> {
            // The body length is sent in the headers before the bytes are written.
            byte[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), "<html><body>start</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // user.home is saved and restored in finally, because storage under user.home, such as
        // FileUtils' .syvifen-builder directory, must land in the temporary directory.
        String userHome = System.getProperty("user.home");
        try {
            System.setProperty("user.home", home.toString());
            // Every service URL points at the local server, and browser.js.url names the page
            // script served above.
            for (String key : new String[]{"browser.workflow.url", "browser.barn.url", "browser.api.url", "browser.data.url", "browser.start.url"}) {
                System.setProperty(key, site);
            }
            System.setProperty("browser.js.url", site + "/browser.js");

            BrowserManager manager = new BrowserManager(null, "1.0.0", null);
            // SwtUI.run supplies the display; StartupTask then runs on its thread through
            // asyncExec.
            manager.display = SwtUI.run().getDisplay();
            manager.display.asyncExec(new StartupTask(manager));
            BrowserJsLoader.loadInBackground();
            AtomicReference<BaseView> builder = new AtomicReference<>();
            // The wait is 40 seconds in all, polled every 200 ms.
            long end = System.currentTimeMillis() + 40000;
            String title = "";
            while (!title.contains("|") && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                // Widgets may only be touched on the display thread, so both the tab lookup and
                // the title read go through syncExec.
                manager.display.syncExec(() -> {
                    if (builder.get() == null && manager.tabs != null) {
                        // The builder tab is opened once, after tabs exist; later passes reuse the
                        // stored view.
                        builder.set((BaseView) manager.openUrl(BuilderPage.builderUrl()));
                    }
                });
                AtomicReference<String> current = new AtomicReference<>("");
                manager.display.syncExec(() -> {
                    // Passes that run before the view has a builder browser leave the title empty
                    // and keep waiting.
                    if (builder.get() != null && builder.get().getBuilderBrowser() != null) {
                        current.set(String.valueOf(builder.get().getBuilderBrowser().evaluate("return document.title;")));
                    }
                });
                title = current.get();
            }
            // Cherry is extracted even though only Apple and Banana were given as examples.
            assertEquals(site + "/list.html|Apple,Banana,Cherry", title);
        } finally {
            System.setProperty("user.home", userHome);
            // Stops the UI started by SwtUI.run, so its display thread ends.
            SwtUI.getInstance().stop();
            server.stop(0);
        }
    }
}
