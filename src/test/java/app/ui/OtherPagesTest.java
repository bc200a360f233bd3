/*
 * Drives the window's secondary features in embedded browsers: a help page's dialog API, the GIF
 * popup, the Owl view, window.open, closing an unselected tab, toast popups and favicon release in
 * address suggestions. openWindow creates one window and one local HTTP server that every test
 * shares, and closeWindow tears them down, so tests keep adding tabs to the same tab folder. All
 * widget access goes through ui or waitFor, which run code on the display thread with syncExec.
 * waitFor repeats its condition until it returns non-null, which is how each step waits for pages
 * to load and for the callJavaApi bridge to appear.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.UrlUtils;

/**
 * The window's other pages in real WebKitGTK browsers: the help browser's io API, the GIF view, the Owl view
 * and a page's window.open, each driven from its page as the maker's pages call them.
 */
class OtherPagesTest {
    static Display display;
    static HttpServer server;
    static String site;
    /**
     * Set in openWindow only after the display check passes; closeWindow uses a null value as the
     * sign that nothing was set up.
     */
    static BrowserManager manager;
    static String userHome;

    @BeforeAll
    static void openWindow(@TempDir Path home) throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display, e.g. xvfb-run");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The served page uses its own path without the leading slash as title and body, so
            // /favicon.html comes back titled favicon.html; the favicon test relies on that title.
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] page = ("<html><head><title>" + name + "</title></head><body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // site has no trailing slash, so paths are appended as "/name.html"; the api and data URLs
        // below add the slash explicitly.
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        for (String key : new String[]{"browser.workflow.url", "browser.barn.url"}) {
            System.setProperty(key, site);
        }
        for (String key : new String[]{"browser.api.url", "browser.data.url"}) {
            System.setProperty(key, site + "/");
        }
        System.setProperty("browser.js.url", site + "/browser.js");
        manager = new BrowserManager(null, "1.0.0", null);
        display = manager.display = SwtUI.run().getDisplay();
        // The main window is built by hand rather than by start-up: a shell holding a tab folder
        // whose only item is "New", where the tests expect opened tabs to appear.
        display.syncExec(() -> {
            MainWindow window = manager.tabs = new MainWindow();
            window.shell = new Shell(display);
            window.shell.setLayout(new FillLayout());
            window.tabFolder = new CTabFolder(window.shell, SWT.BORDER);
            new CTabItem(window.tabFolder, SWT.NONE).setText("New");
            window.shell.setSize(1200, 800);
            window.shell.open();
        });
    }

    @AfterAll
    static void closeWindow() {
        // manager is null when the display assumption skipped setup, in which case there is
        // nothing to stop or restore.
        if (manager != null) {
            SwtUI.getInstance().stop();
                server.stop(0);
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void theHelpPageGetsTheIoApiWhoseOpenDialogOpensADialogPageWithTheDialogApi() {
        // The help page address is URL-encoded into the builder page's helpUrl parameter; the help
        // browser is then found by searching the tab's control tree for a URL starting with site +
        // "/help.html".
        BrowserTab tab = ui(() -> manager.openUrl(site + "/builder.html?helpUrl=" + UrlUtils.encode(site + "/help.html")));
        Browser help = waitFor(() -> bridged(findBrowser(tab.getControl(), "/help.html")));

        // The arguments after the callback are the dialog URL, width 320 and height 240, and the
        // dialog shell's size must equal those exactly.
        ui(() -> help.execute("callJavaApi('io', 'openDialog', function () {}, '" + site + "/dialog.html', 320, 240)"));
        Shell dialog = waitFor(() -> findShell("/dialog.html"));
        assertEquals(new Point(320, 240), ui(dialog::getSize));

        // The dialog's first child is taken as its browser, and bridged waits until callJavaApi
        // exists in it before the dialog API is called.
        Browser page = waitFor(() -> bridged((Browser) dialog.getChildren()[0]));
        ui(() -> page.execute("callJavaApi('dialog', 'close', function () {})"));
        // Yields true only once the shell is disposed, so the test passes when the close call has
        // closed the dialog within the timeout.
        waitFor(() -> dialog.isDisposed() ? true : null);
    }

    @Test
    void openGifPopupShowsTheGifPageAndItsClosingReachesTheBuilderPage() {
        BuilderPage page = (BuilderPage) ui(() -> manager.openUrl(site + "/builder.html"));
        Browser builder = waitFor(() -> bridged(page.getBuilderBrowser()));

        // onMessage pushes each message id into window.ids, so the later check can see whether
        // gifViewClose reached the builder page.
        ui(() -> builder.execute("window.ids = []; window.onMessage = function (m) { ids.push(m.id); };"
                + "callJavaApi('builder', 'openGifPopup', function () {}, 'How to', 'Click a row', '" + site + "/row.gif')"));
        Shell gif = waitFor(() -> findShell("/gif.html"));
        assertEquals("How to", ui(gif::getText));
        // The expected URL shows the encoding: spaces in title and description become +, and the
        // image address is encoded with UrlUtils.encode.
        assertEquals(site + "/gif.html?title=How+to&description=Click+a+row&img=" + UrlUtils.encode(site + "/row.gif"),
                ui(() -> ((Browser) gif.getChildren()[0]).getUrl()));

        Browser gifPage = waitFor(() -> bridged((Browser) gif.getChildren()[0]));
        ui(() -> gifPage.execute("callJavaApi('gifview', 'close', function () {})"));
        // Both conditions must hold in the same pass: the GIF shell is gone and the builder page
        // has recorded gifViewClose.
        waitFor(() -> gif.isDisposed() && (Boolean) builder.evaluate("return ids.indexOf('gifViewClose') >= 0") ? true : null);
    }

    @Test
    void openInOwlViewOpensTheTabsPageInTheOwlViewWhoseWizardSetsItsHeight() {
        BrowserTab tab = ui(() -> manager.openUrl(site + "/page.html"));
        // getBrowser may be null until the tab has built its browser, so the null check comes
        // before reading the URL.
        waitFor(() -> tab.getBrowser() != null && (site + "/page.html").equals(tab.getBrowser().getUrl()) ? true : null);

        ui(() -> {
            manager.openInOwlView(tab);
            return null;
        });
        OwlBrowserView owl = waitFor(() -> {
            // The Owl view is found through the data stored on the selected tab item under
            // TabContent's class name, the same key used to read tab content elsewhere in these
            // tests.
            TabContent content = (TabContent) manager.tabs.tabFolder.getSelection().getData(TabContent.class.getName());
            return content instanceof OwlBrowserView ? (OwlBrowserView) content : null;
        });
        Browser wizard = waitFor(() -> bridged(owl.getBrowser()));
        assertEquals(site + "/owl.html?url=" + UrlUtils.encode(site + "/page.html"), ui(wizard::getUrl));

        ui(() -> wizard.execute("callJavaApi('builder', 'setWizardHeight', function () {}, 200)"));
        // The wizard height shows up as the heightHint of the browser's GridData layout data,
        // which is polled until it reads 200.
        waitFor(() -> ((GridData) wizard.getLayoutData()).heightHint == 200 ? true : null);
    }

    @Test
    void aPagesWindowOpenWithAnAddressBarOpensItsPageInANewTab() {
        BrowserTab tab = ui(() -> manager.openUrl(site + "/page.html"));
        waitFor(() -> tab.getBrowser() != null && (site + "/page.html").equals(tab.getBrowser().getUrl()) ? true : null);
        // This is the tab count before window.open; the new tab is recognised by the count rising
        // by one and a selected item whose content is not the opening tab.
        int tabs = ui(manager.tabs.tabFolder::getItemCount);

        ui(() -> tab.getBrowser().execute("window.open('" + site + "/other.html', 'other', 'location=yes')"));
        BrowserTab opened = waitFor(() -> {
            CTabItem selected = manager.tabs.tabFolder.getSelection();
            return manager.tabs.tabFolder.getItemCount() == tabs + 1 && selected.getData(TabContent.class.getName()) != tab
                    ? (BrowserTab) selected.getData(TabContent.class.getName()) : null;
        });
        waitFor(() -> (site + "/other.html").equals(opened.getBrowser().getUrl()) ? true : null);
    }

    @Test
    void closingATabThatIsNotSelectedClosesThatTabAndLeavesTheSelectedOne() throws Exception {
        BrowserTab first = ui(() -> manager.openUrl(site + "/first.html"));
        BrowserTab second = ui(() -> manager.openUrl(site + "/second.html"));
        // Waits until the second tab is selected, so that the first is the unselected tab being
        // closed.
        waitFor(() -> second.getTabItem() != null && manager.tabs.tabFolder.getSelection() == second.getTabItem() ? true : null);

        // as the tab folder reports a click on the close button of the first tab
        Constructor<CTabFolderEvent> constructor = CTabFolderEvent.class.getDeclaredConstructor(Widget.class);
        constructor.setAccessible(true);
        CTabFolderEvent event = constructor.newInstance(manager.tabs.tabFolder);
        event.item = first.getTabItem();
        ui(() -> {
            new TabFolderListener(manager.tabs).close(event);
            return null;
        });
        // doit left true means the close is allowed to go ahead; only the first tab must end up
        // closed.
        assertTrue(event.doit);
        assertTrue(first.isClosed());
        assertFalse(second.isClosed());
    }

    @Test
    void toastsKeepTheirOwnBackgroundAndWhatTheirLinkOpenedAndOneWithNoWindowToPlaceItByIsReleased() throws Exception {
        ui(() -> {
            // The main shell has to be the active shell before the toasts are shown, and the
            // waitFor below polls until getActiveShell is non-null.
            manager.tabs.shell.forceActive();
            return null;
        });
        waitFor(() -> display.getActiveShell());
        AtomicBoolean dropped = new AtomicBoolean();
        // newShell captures the toast's shell by comparing the display's shells before and after
        // show; the last argument is a callback that sets dropped.
        Shell first = ui(() -> newShell(() -> InfoPopup.show("First", "one", () -> { }, () -> dropped.set(true))));
        // its link is clicked: what it opens stays once the toast hides
        ui(() -> {
            ((Composite) first.getChildren()[0]).getChildren()[2].notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // The two-second gap makes the first toast older, so it is expected to disappear while the
        // second is still shown.
        Thread.sleep(2000);
        Shell second = ui(() -> newShell(() -> InfoPopup.show("Second", "two", () -> { }, null)));
        // the first fades out while the second is still shown
        waitFor(() -> first.isDisposed() ? true : null);
        // The second toast's background image must still be alive after the first toast is
        // disposed, which shows each toast has its own image.
        assertFalse(ui(() -> second.getBackgroundImage().isDisposed()));
        // The callback that sets dropped must not have run, since the first toast's link was
        // clicked before it hid.
        assertFalse(dropped.get());

        // with no active window the toast is not shown, and it and what it was shown for are released
        AtomicBoolean hidden = new AtomicBoolean();
        // Hiding both the main shell and the second toast leaves no active shell, which the
        // following waitFor confirms.
        ui(() -> {
            manager.tabs.shell.setVisible(false);
            second.setVisible(false);
            return null;
        });
        waitFor(() -> display.getActiveShell() == null ? true : null);
        // With no active shell, newShell is expected to find no new shell, so third is null, while
        // hidden shows the last callback still ran.
        Shell third = ui(() -> newShell(() -> InfoPopup.show("Third", "three", () -> { }, () -> hidden.set(true))));
        // The main shell is shown again and the second toast disposed so that later tests start
        // with a visible window.
        ui(() -> {
            manager.tabs.shell.setVisible(true);
            second.dispose();
            return null;
        });
        assertNull(third);
        assertTrue(hidden.get());
    }

    @Test
    void aSuggestionsFaviconIsReleasedWhenTheSuggestionsAreShownAgain() {
        BrowserTab tab = ui(() -> manager.openUrl(site + "/favicon.html"));
        // The tab's title becomes favicon.html once the page has loaded, because the served title
        // is the path.
        waitFor(() -> "favicon.html".equals(ui(() -> tab.getTabItem() == null ? null : tab.getTabItem().getText())) ? true : null);
        // A 16x16, 24-bit image is put straight into FaviconCache under the page's favicon URL, so
        // the suggestion row has an icon without any fetch.
        FaviconCache.cache.put(FaviconCache.faviconUrl(site + "/favicon.html"),
                new ImageData(16, 16, 24, new PaletteData(0xff0000, 0xff00, 0xff)));

        ui(() -> {
            manager.tabs.shell.forceActive();
            // The address bar needs focus and the typed text "favicon" so that the page shows up
            // in the suggestion list that suggestions waits for.
            tab.urlField.setFocus();
            tab.urlField.setText("favicon");
            return null;
        });
        Table table = waitFor(() -> suggestions(tab));
        // Row 1 is the page below the search row in row 0; its image is kept so that its disposal
        // can be checked later.
        Image favicon = ui(() -> table.getItem(1).getImage());
        ui(() -> {
            // Changing the text shows the suggestions again, after which the earlier favicon image
            // must become disposed.
            tab.urlField.setText("favicon.");
            return null;
        });
        waitFor(() -> favicon.isDisposed() ? true : null);
    }

    /** The suggestion list under the tab's address bar once it shows a page below its search row, else null. */
    private static Table suggestions(BrowserTab tab) {
        // Looks among the shells owned by the address bar's shell for a visible one whose only
        // child is a table with more than one row.
        for (Shell shell : tab.urlField.getShell().getShells()) {
            if (shell.isVisible() && shell.getChildren().length == 1 && shell.getChildren()[0] instanceof Table
                    && ((Table) shell.getChildren()[0]).getItemCount() > 1) {
                return (Table) shell.getChildren()[0];
            }
        }
        return null;
    }

    /** The shell that the action opens and leaves undisposed, else null. */
    private static Shell newShell(Runnable action) {
        // The shells are listed before the action, and the first shell found afterwards that was
        // not in that list is returned, so a shell the action opened and then disposed is not
        // found.
        List<Shell> before = Arrays.asList(display.getShells());
        action.run();
        for (Shell shell : display.getShells()) {
            if (!before.contains(shell)) {
                return shell;
            }
        }
        return null;
    }

    /** The browser once the bridge is in its page, else null. */
    private static Browser bridged(Browser browser) {
        // A page counts as bridged when typeof callJavaApi is "function"; callers reach this
        // through waitFor, so evaluate runs on the UI thread.
        return browser != null && "function".equals(browser.evaluate("return typeof callJavaApi")) ? browser : null;
    }

    private static Browser findBrowser(Control control, String path) {
        // Matches by prefix, so an address with a query after the path still matches; the search
        // goes depth first through composites and returns the first hit.
        if (control instanceof Browser && ((Browser) control).getUrl().startsWith(site + path)) {
            return (Browser) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Browser found = findBrowser(child, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Shell findShell(String path) {
        for (Shell shell : display.getShells()) {
            // Only visible shells count, so a hidden shell with a matching browser is skipped.
            if (shell.isVisible() && findBrowser(shell, path) != null) {
                return shell;
            }
        }
        return null;
    }

    /** Asks the UI thread until the condition gives a value, for at most 30 seconds. */
    private static <T> T waitFor(Supplier<T> condition) {
        // Each pass runs the condition with syncExec and then sleeps 50 ms; once 30 seconds have
        // passed, the assertTrue below fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        AtomicReference<T> value = new AtomicReference<>();
        while (true) {
            display.syncExec(() -> value.set(condition.get()));
            if (value.get() != null) {
                return value.get();
            }
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so the interruption is wrapped in an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the action on the UI thread. */
    private static <T> T ui(Supplier<T> action) {
        AtomicReference<T> value = new AtomicReference<>();
        // syncExec blocks until the action has run on the UI thread, so the value is set before it
        // is read and returned.
        display.syncExec(() -> value.set(action.get()));
        return value.get();
    }
}
