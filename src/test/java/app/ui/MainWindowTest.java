/*
 * Starts the whole application against a local HTTP server and checks, from the SWT display
 * thread, that start-up opens the main window with the start page in a tab and that MOD1+T adds
 * exactly one more start-page tab. The test points every service URL property at the server and
 * points user.home at a temporary directory. The finally block restores user.home and stops the UI
 * and the server. waitForTabs polls the tab folder on the UI thread until the expected number of
 * loaded start-page tabs appears.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

    @Test
    void startupOpensTheMainWindowWhoseNewTabAndMod1TOpenTheStartPage(@TempDir Path home) throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display, e.g. xvfb-run");
        // Port 0 lets the system pick a free port, and the real port is read back from getAddress
        // when site is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Start</title></head><body>start</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String userHome = System.getProperty("user.home");
        Display display = null;
        try {
            // user.home points at the temporary directory so that anything written under it during
            // start-up lands there; the old value was saved above so finally can restore it.
            System.setProperty("user.home", home.toString());
            for (String key : new String[]{"browser.workflow.url", "browser.barn.url", "browser.api.url", "browser.data.url"}) {
                System.setProperty(key, site);
            }
            System.setProperty("browser.start.url", site + "start.html");

            BrowserManager manager = new BrowserManager(null, "1.0.0", null);
            display = manager.display = SwtUI.run().getDisplay();
            // asyncExec queues start-up on the UI thread and returns at once, so the window does
            // not exist yet and the test has to poll with waitForTabs.
            display.asyncExec(new StartupTask(manager));

            // the control browser passes the start-up check, the main window opens and its "New" tab opens the start page
            assertEquals(List.of(site + "start.html"), waitForTabs(manager, 1));
            AtomicReference<String> title = new AtomicReference<>();
            display.syncExec(() -> title.set(manager.tabs.shell.getText()));
            assertEquals("Web Data Builder", title.get());

            // MOD1+T opens the start page in another tab, once even when WebKit hands the key over twice
            Event key = new Event();
            key.stateMask = SWT.MOD1;
            key.keyCode = 't';
            // Both calls below get the same event object with the same time stamp, as a key handed
            // over twice would arrive.
            key.time = 1000;
            display.syncExec(() -> {
                manager.handleKey(key);
                manager.handleKey(key);
            });
            assertEquals(List.of(site + "start.html", site + "start.html"), waitForTabs(manager, 2));
        } finally {
            System.setProperty("user.home", userHome);
            // display stays null if the UI never started, so the UI is stopped only when it was
            // launched.
            if (display != null) {
                SwtUI.getInstance().stop();
            }
            server.stop(0);
        }
    }

    /** The addresses of the main window's tabs before its "New" tab, once there are as many as expected and all have loaded. */
    private static List<String> waitForTabs(BrowserManager manager, int count) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            urls.clear();
            manager.display.syncExec(() -> {
                CTabItem[] items = manager.tabs == null ? new CTabItem[0] : manager.tabs.tabFolder.getItems();
                // The loop stops one item short, skipping the last item, the "New" tab, so only
                // page tabs are counted.
                for (int i = 0; i < items.length - 1; i++) {
                    TabContent tab = (TabContent) items[i].getData(TabContent.class.getName());
                    // A tab that is not a BrowserTab, or whose title is not yet "Start", adds
                    // null, which keeps the wait going until that page has loaded.
                    urls.add(tab instanceof BrowserTab && "Start".equals(items[i].getText()) ? tab.getBrowser().getUrl() : null);
                }
            });
            // With count 1 the loop ends once at least one tab exists and none is null; after 30
            // seconds it returns whatever the last pass saw, so the caller's assertEquals shows
            // the mismatch.
            if (urls.size() >= count && !urls.contains(null)) {
                break;
            }
            Thread.sleep(100);
        }
        return urls;
    }
}
