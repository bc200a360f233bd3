/*
 * Serves a scripted page from a local HTTP server into a real SWT browser and checks that
 * ScriptInjector's bridge lets the page reach registered Java objects. On io-load the page calls
 * callJavaApiSync and callJavaApi, collects each result or error, and writes them joined by '|'
 * into its title. The test pumps SWT events until that title appears or 20 seconds pass. It is
 * skipped where no X display is set.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.base.Suppliers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class BrowserBridgeTest {

    /**
     * Argument type that the bridge fills from the page's JavaScript object {width, height}.
     */
    public static final class Size {
        public int width;
        public int height;
    }

    /**
     * Registered twice below: fully as "shapes" and, limited to describe, as "limited".
     */
    public static final class ShapeApi {
        public String describe(Size size, int times) {
            return size.width + "x" + size.height + " " + times + " times";
        }

        /**
         * A negative width throws, which the page sees as an exception on the sync call and as the
         * error argument "Negative size" on the async one.
         */
        public int area(Size size) throws Exception {
            if (size.width < 0) {
                throw new Exception("Negative size");
            }
            return size.width * size.height;
        }
    }

    // once the bridge is injected, the page calls the API sync and with callbacks and puts what came back in its title
    private static final String PAGE = "<html><head><title>loading</title><script>"
            + "document.addEventListener('io-load', function () {"
            + "  var out = [callJavaApiSync('shapes', 'describe', {width: 2, height: 3}, 2)];"
            + "  out.push(String(callJavaApiSync('limited', 'area', {width: 2, height: 3})));"
            + "  try { callJavaApiSync('shapes', 'area', {width: -1, height: 3}); } catch (e) { out.push('sync error'); }"
            + "  callJavaApi('shapes', 'area', function (area, error) {"
            + "    out.push(area);"
            + "    callJavaApi('shapes', 'area', function (area, error) { out.push(error); document.title = out.join('|'); }, {width: -1, height: 3});"
            + "  }, {width: 2, height: 3});"
            + "});</script></head><body>page</body></html>";

    @Test
    void callsFromARealPageReachTheApiAndTheirResultsOrErrorsComeBack() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display, e.g. xvfb-run");
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Display display = new Display();
        try {
            Shell shell = new Shell(display);
            Browser browser = new Browser(shell, SWT.NONE);
            ScriptInjector injector = new ScriptInjector("page", browser);
            // With no method names listed, every public method of ShapeApi can be called from the
            // page.
            injector.registerApi("shapes", Suppliers.ofInstance(new ShapeApi()), null);
            // an API registered with the methods a page may call answers nothing to the others
            injector.registerApi("limited", Suppliers.ofInstance(new ShapeApi()), null, "describe");
            // The title listener stores each new title so the loop below can check for the
            // finished result.
            AtomicReference<String> title = new AtomicReference<>("");
            browser.addTitleListener(event -> title.set(event.title));
            browser.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");

            // Events are dispatched until the title contains '|' or the deadline passes; the
            // thread sleeps only when no event was waiting.
            long end = System.currentTimeMillis() + 20000;
            while (!title.get().contains("|") && System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            // Traced: describe with times 2 gives "2x3 2 times"; area is not allowed on "limited",
            // so String(result) is "null"; the sync call with width -1 throws; the first async
            // call gives 6 and the second passes its error message.
            assertEquals("2x3 2 times|null|sync error|6|Negative size", title.get());
        } finally {
            // Disposing the display also disposes the shell and browser built on it.
            display.dispose();
            server.stop(0);
        }
    }
}
