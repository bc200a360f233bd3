/*
 * Builds an SWT browser tab with a header above a content area. The header holds the address bar,
 * a capture label and a progress bar; the content area holds the page browser. The page browser
 * gets a ScriptInjector that registers the builder API under a fixed list of method names and adds
 * shim, browser and init scripts to its pages. The builder's own pages get separate injectors
 * through createWindow. A Navigator records top-level loads and can block them. A preview browser
 * can temporarily take the page browser's place in the browser field. Calls that may come from
 * other threads are posted to the UI thread through BrowserManager.runOnUiThread.
 */
package app.ui;

import api.ScriptInjector;

import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syvifen.builder.api.browser.CookieApi;
import com.syvifen.builder.api.builder.BuilderApi;
import com.syvifen.builder.api.crawler.CrawlerApi;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shim.ShimLoader;

/**
 * A tab holding a page browser (the page being worked on) and the browsers of the builder's own pages,
 * which get the builder, crawler and cookie APIs.
 */
public class BaseView extends BrowserTab {
    static final Logger LOG = LoggerFactory.getLogger(BaseView.class);
    /**
     * Shared by all views, so every ScriptInjector name gets a suffix no other injector in this
     * process has.
     */
    static final AtomicInteger windowCounter = new AtomicInteger();

    private static final String SPLASH_PAGE = "<html><body style=\"font-family:sans-serif;color:#777;text-align:center;padding-top:80px\">"
            + "Enter the address of a page above to start.</body></html>";

    /**
     * Both names point to the same composite, assigned together in initBase.
     */
    Composite contentArea, parent;
    Composite headerPanel, header;
    String requestedUrl;
    String url;
    /**
     * Captured in createContent before build assigns a new page browser, so it keeps the browser
     * the tab held before that.
     */
    Browser source;
    final Startup startup = new Startup();
    /**
     * Both are non-null only while a preview is open; previewBrowser then holds the page browser
     * that was moved aside.
     */
    Composite previewFrame;
    Browser previewBrowser;

    public final CookieApi cookieApi = new CookieApi();
    /**
     * The same instance as cookieApi under a second name.
     */
    public final CookieApi webBrowser = cookieApi;
    /**
     * Stays null until a WIZARD window is created; the crawler API supplier reads this field at
     * call time, so it sees the newest helper.
     */
    public CrawlerApi crawlerHelper;
    /** Top-level pages loaded in the page browser. */
    public final List<String> items = Lists.newArrayList();

    /**
     * Memoized, so one BuilderApi per view is created on first use and shared by every injector of
     * this view.
     */
    private final Supplier<BuilderApi> builderApi = Suppliers.memoize(() -> new BuilderApi(this));
    /**
     * One browser per view type; a second createWindow with the same type replaces the earlier
     * entry.
     */
    private final Map<ViewType, Browser> windows = Maps.newEnumMap(ViewType.class);
    /**
     * Each callable is called whenever the page browser's after-script is produced, so scripts
     * added later reach later page loads.
     */
    private final List<Callable<String>> initScripts = Lists.newArrayList();
    private final List<ViewListener> listeners = Lists.newArrayList();
    private final Navigator navigator = new Navigator();
    private ScriptInjector mainWindow, wizardWindow;
    private CapturePanel capturePanel;
    private ProgressBar progressBar;

    /**
     * requestedUrl and url both start from the tab's base URL.
     */
    @Override
    final void createContent(Composite root) {
        source = browser;
        requestedUrl = url = baseUrl;
        build();
    }

    public void build() {
        createView();
    }

    /**
     * The order matters: initBase creates headerPanel and contentArea, which loadSettings and
     * addBuilderPanel use. startup.init needs the page browser that addBuilderPanel creates.
     * initMenus attaches to headerPanel.
     */
    public void createView() {
        initBase();
        loadSettings();
        addBuilderPanel(contentArea);
        startup.init();
        initMenus();
        startTimers();
    }

    public void initBase() {
        Composite root = (Composite) getControl();
        headerPanel = header = new Composite(root, SWT.NONE);
        headerPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Three columns, one row of header widgets.
        headerPanel.setLayout(SWTUtils.makeDefaultLayout(3));
        createAddressBar(headerPanel);
        capturePanel = new CapturePanel(headerPanel);
        progressBar = new ProgressBar(headerPanel, SWT.SMOOTH);
        GridData progressData = new GridData();
        progressData.widthHint = 80;
        progressBar.setLayoutData(progressData);
        // Hidden until setProgress reports a value between 1 and 99.
        progressBar.setVisible(false);
        contentArea = parent = new Composite(root, SWT.NONE);
        contentArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        contentArea.setLayout(SWTUtils.makeDefaultLayout());
    }

    public void initLayout() {
        initBase();
    }

    public void loadSettings() {
        setCompact(false);
    }

    /**
     * Adds the page browser, whose pages get the shims, the downloaded browser script and the init scripts.
     */
    public void addBuilderPanel(Composite container) {
        Composite panel = new Composite(container, SWT.NONE);
        panel.setLayoutData(new GridData(GridData.FILL_BOTH));
        panel.setLayout(SWTUtils.makeDefaultLayout());
        browser = new MacVisibilityBrowser(panel, SWT.MOZILLA);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        browser.addLocationListener(navigator);
        browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void changed(ProgressEvent event) {
                // Percent of the load done, capped at 100; for example current 30 of total 120
                // gives 3000 / 120 = 25. A total of 0 or less gives 0, which hides the bar.
                setProgress(event.total > 0 ? Math.min(100, event.current * 100 / event.total) : 0);
            }

            @Override
            public void completed(ProgressEvent event) {
                // Setting 100 hides the bar once loading ends.
                setProgress(100);
            }
        });
        mainWindow = new ScriptInjector("BrowserMainWindow_" + windowCounter.incrementAndGet(), browser);
        // the page-side script reports loads, selections and actions to the builder
        mainWindow.registerApi("builder", builderApi, null, "onLoad", "onAction", "selection", "onBrowseTo", "pressEnter", "updateActions");
        mainWindow.addBeforeScript(ShimLoader::getPolyfillScript);
        mainWindow.addAfterScript(BrowserJsLoader::getScript);
        mainWindow.addAfterScript(() -> {
            List<String> scripts = Lists.newArrayList();
            // The list is copied first, so a script added while the scripts run does not break the
            // loop. An exception from any callable leaves this lambda, and the results of the
            // others are lost.
            for (Callable<String> script : Lists.newArrayList(initScripts)) {
                scripts.add(script.call());
            }
            // One newline-separated script made from every init script's output, in list order.
            return Joiner.on('\n').join(scripts);
        });
    }

    /**
     * Attaches the bridge to one of the builder's own pages and registers the builder, crawler and cookie
     * APIs on it; injection is limited to the host of the page's URL.
     */
    public ScriptInjector createWindow(String name, Browser window, ViewType type, String pageUrl) {
        ScriptInjector injector = new ScriptInjector(name + "_" + windowCounter.incrementAndGet(), window);
        try {
            injector.domain = new URL(pageUrl).getHost();
        } catch (MalformedURLException e) {
            LOG.warn("Not limiting {} to a host: {}", name, pageUrl);
        }
        windows.put(type, window);
        // Only the WIZARD window builds the crawler helper. It takes the EXTRACTOR browser
        // registered so far, which is null unless that window was created first.
        if (type == ViewType.WIZARD) {
            wizardWindow = injector;
            crawlerHelper = new CrawlerApi(this, window, getExtractorBrowser());
        }
        injector.registerApi("builder", builderApi, pageUrl);
        // The lambda rereads crawlerHelper on each use, so pages registered before the WIZARD
        // window see the helper once it exists.
        injector.registerApi("crawler", () -> crawlerHelper, pageUrl);
        // All windows of this view share one cookie API instance.
        injector.registerApi("cookie", Suppliers.ofInstance(cookieApi), pageUrl);
        return injector;
    }

    public ScriptInjector createWizard(String name, Browser window, ViewType type, String pageUrl) {
        return createWindow(name, window, type, pageUrl);
    }

    public void attachContainer(Canvas container) {
        // moveAbove(null) puts the container on top of its siblings; the content area is then laid
        // out again so the change shows.
        container.moveAbove(null);
        parent.layout(true, true);
    }

    public void initMenus() {
        Menu menu = new Menu(headerPanel);
        MenuItem reload = new MenuItem(menu, SWT.PUSH);
        reload.setText("Reload the builder");
        // Refreshes every registered builder page, but not the page browser.
        reload.addListener(SWT.Selection, e -> {
            for (Browser window : windows.values()) {
                refreshBrowser(window);
            }
        });
        MenuItem close = new MenuItem(menu, SWT.PUSH);
        close.setText("Close tab");
        close.addListener(SWT.Selection, e -> {
            // The tab closes only if canClose allows it.
            if (canClose()) {
                close();
            }
        });
        headerPanel.setMenu(menu);
    }

    public void registerHandlers() {
        initMenus();
    }

    /**
     * Keeps the tab's tool tip showing the page browser's address while the tab is open.
     */
    public void startTimers() {
        // The tick reschedules itself every second. Once the tab is closed or its widgets are
        // disposed, it stops and does not restart on its own.
        getDisplay().timerExec(1000, new Runnable() {
            @Override
            public void run() {
                if (isClosed() || getTabItem() == null || getTabItem().isDisposed() || getCurrentBrowser().isDisposed()) {
                    return;
                }
                String location = filterUrl(getCurrentBrowser().getUrl());
                // An empty filtered address makes the tool tip fall back to the tab's own title.
                getTabItem().setToolTipText(location.isEmpty() ? getTabItem().getText() : location);
                getDisplay().timerExec(1000, this);
            }
        });
    }

    public void startServices() {
        startTimers();
    }

    public void setMaximized(boolean maximized) {
        // Showing the header counts as maximized here; onSelected then runs as if the tab were
        // reselected.
        layoutMaximized(headerPanel, maximized);
        onSelected();
    }

    public final void layoutMaximized(Composite panel, boolean maximized) {
        setExpanded(panel, maximized);
    }

    public void setCompact(boolean compact) {
        // compact=true hides the header, and false shows it.
        setExpanded(headerPanel, !compact);
    }

    /**
     * Needs GridData layout data. exclude=true takes the control out of the layout so it uses no
     * space, and hiding it alone would leave a gap. The parent is laid out again so its siblings
     * take up the freed space.
     */
    public static void setExpanded(Control panel, boolean expanded) {
        ((GridData) panel.getLayoutData()).exclude = !expanded;
        panel.setVisible(expanded);
        panel.getParent().layout(true, true);
    }

    public void setProgress(int progress) {
        // Guarded because progress events can still arrive while the tab is being disposed.
        if (!progressBar.isDisposed()) {
            progressBar.setSelection(progress);
            progressBar.setVisible(progress > 0 && progress < 100);
        }
    }

    public void updateHeight(int height) {
        BrowserManager.runOnUiThread(() -> {
            Browser wizard = getWizardBrowser();
            // A negative height sets SWT.DEFAULT, so the layout works out the builder page's
            // natural height. The builder browser needs GridData layout data. With no WIZARD
            // window this does nothing.
            if (wizard != null && !wizard.isDisposed()) {
                ((GridData) wizard.getLayoutData()).heightHint = height < 0 ? SWT.DEFAULT : height;
                wizard.getParent().layout(true, true);
            }
            return null;
        });
    }

    public void setWizardHeight(int height) {
        updateHeight(height);
    }

    public void setBrowserShown(boolean shown) {
        setMaximized(shown);
    }

    public static void refreshBrowser(final Browser window) {
        // asyncExec lets any thread call this. The disposed check runs when the task runs, since
        // the window may be gone by then.
        window.getDisplay().asyncExec(() -> {
            if (!window.isDisposed()) {
                window.refresh();
            }
        });
    }

    public String getBaseUrl() {
        return BrowserManager.getInstance().workflowUrl.toString();
    }

    public Browser getCurrentBrowser() {
        return getBrowser();
    }

    public Browser getMainBrowser() {
        // During a preview the page browser sits in previewBrowser, so this still returns the page
        // browser rather than the preview.
        return previewBrowser != null ? previewBrowser : browser;
    }

    public Browser getBuilderBrowser() {
        // Null until createWindow has been called with the WIZARD type.
        return windows.get(ViewType.WIZARD);
    }

    public Browser getWizardBrowser() {
        return getBuilderBrowser();
    }

    public Browser getExtractorBrowser() {
        return windows.get(ViewType.EXTRACTOR);
    }

    public ScriptInjector getBuilderWindow() {
        return wizardWindow;
    }

    public ScriptInjector getWizard() {
        return getBuilderWindow();
    }

    public ScriptInjector getScriptInjector() {
        return mainWindow;
    }

    public List<Callable<String>> getInitScripts() {
        // The live list is returned, so callers add scripts here and the next injection uses them.
        return initScripts;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public CapturePanel getCapturePanel() {
        return capturePanel;
    }

    public String getCurrentUrl() {
        return getBrowser().getUrl();
    }

    public int getWindowId() {
        // Goes through getMainBrowser, so during a preview this is still the page browser's
        // window.
        return ScriptInjector.getOuterWindowId(getMainBrowser());
    }

    public String getSplashPage() {
        return SPLASH_PAGE;
    }

    public void loadPage(String html) {
        // Cleared so postData() does not report form data from an earlier load.
        postData = null;
        getBrowser().setText(html);
    }

    /**
     * Loads a page in the page browser; the cache-bypassing flags become request headers.
     */
    public void loadUrl(String pageUrl, String pagePostData, String contentType, int flags) {
        postData = pagePostData;
        // Lets the Navigator pass this URL even while navigation is disabled.
        navigator.expected = pageUrl;
        List<String> headers = Lists.newArrayList();
        // A Content-Type header is sent only when both post data and a type are given.
        if (pagePostData != null && contentType != null) {
            headers.add("Content-Type: " + contentType);
        }
        // Flags are tested as a bit mask: any value with the bypass bit set adds both no-cache
        // headers.
        if ((flags & LoadFlags.LOAD_FLAGS_BYPASS_CACHE.flags) != 0) {
            headers.add("Cache-Control: no-cache");
            headers.add("Pragma: no-cache");
        }
        getBrowser().setUrl(pageUrl, pagePostData, headers.toArray(new String[0]));
    }

    public void navigate(String pageUrl, String pagePostData, String contentType, int flags) {
        loadUrl(pageUrl, pagePostData, contentType, flags);
    }

    @Override
    public void navigate(String text) {
        // Listeners hear the typed text before the tab navigates. The copy lets a listener add or
        // remove listeners during the loop.
        for (ViewListener listener : Lists.newArrayList(listeners)) {
            listener.locationEntered(text);
        }
        super.navigate(text);
    }

    @Override
    void load(String target) {
        loadUrl(target, null, null, LoadFlags.LOAD_FLAGS_NONE.flags);
    }

    public void setLocation(String location) {
        if (urlField != null && !urlField.isDisposed()) {
            urlField.setText(location);
        }
        // Loads with no form data and no flags, like load.
        loadUrl(location, null, null, LoadFlags.LOAD_FLAGS_NONE.flags);
    }

    public void setMultiRequestMode(boolean multiRequest) {
        // The flag is set on the caller's thread, and the label update is posted to the UI thread.
        capturePanel.multiRequest = multiRequest;
        BrowserManager.runOnUiThread(() -> {
            capturePanel.update();
            return null;
        });
    }

    public void setEditable(boolean editable) {
        if (urlField != null && !urlField.isDisposed()) {
            urlField.setEditable(editable);
        }
    }

    /**
     * The Boolean is unboxed on the UI thread, so a null argument fails there.
     */
    public void setBrowserEnabled(Boolean javascriptEnabled) {
        BrowserManager.runOnUiThread(() -> {
            getBrowser().setJavascriptEnabled(javascriptEnabled);
            return null;
        });
    }

    public void setNavigationEnabled(boolean enabled) {
        // With false, the Navigator blocks top-level loads except about:blank and the URL this
        // view last asked for.
        navigator.enabled = enabled;
    }

    public void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    public void onAuthCancelled() {
        close();
    }

    @Override
    public void close() {
        // Listeners are told only on the first close; super.close runs every time.
        if (!isClosed()) {
            for (ViewListener listener : Lists.newArrayList(listeners)) {
                listener.closed();
            }
        }
        super.close();
    }

    public static void prepareCapturing() {
        Bootstrap.init();
    }

    /**
     * Shows the page of the page browser again in a preview browser, with the given cookies and with
     * JavaScript only when debugging; until hidden, the preview is the view's browser.
     */
    public void showPreview(boolean debug, CookieApi cookies) {
        BrowserManager.runOnUiThread(() -> {
            openPreview(debug, cookies);
            return null;
        });
    }

    private void openPreview(boolean debug, CookieApi cookies) {
        // An open preview is closed first, so at most one exists.
        closePreview();
        Browser page = browser;
        Composite panel = page.getParent();
        // The preview frame is a sibling of the page browser in the same panel, so hiding the page
        // lets the preview fill the space.
        previewFrame = new Composite(panel, SWT.NONE);
        previewFrame.setLayoutData(new GridData(GridData.FILL_BOTH));
        previewFrame.setLayout(SWTUtils.makeDefaultLayout());
        if (cookies != null) {
            // The cookie string is split on "; " and each part is set for the page's URL; for
            // example "a=1; b=2" sets "a=1" and "b=2" one at a time.
            for (String cookie : cookies.get(page.getUrl(), false).split("; ")) {
                if (!cookie.isEmpty()) {
                    Browser.setCookie(cookie, page.getUrl());
                }
            }
        }
        // From here the browser field points at the preview, so getBrowser, loadUrl and the
        // progress and startup code act on the preview until closePreview.
        previewBrowser = page;
        browser = new MacVisibilityBrowser(previewFrame, SWT.MOZILLA);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        browser.addProgressListener(new PreviewLoadListener(new PreviewLoader(this), debug));
        setExpanded(page, false);
        browser.setUrl("about:blank");
    }

    public void hidePreview() {
        BrowserManager.runOnUiThread(() -> {
            closePreview();
            return null;
        });
    }

    final void closePreview() {
        // Does nothing when no preview is open.
        if (previewFrame == null) {
            return;
        }
        Browser page = previewBrowser;
        // Disposing the frame also disposes the preview browser inside it.
        previewFrame.dispose();
        previewFrame = null;
        previewBrowser = null;
        // The page browser is restored to the browser field, and shown again if it still exists.
        browser = page;
        if (!page.isDisposed()) {
            setExpanded(page, true);
        }
    }

    final String postData() {
        return postData;
    }

    /**
     * Loads a URL, with its form data, in the browser window with the given outer window id.
     */
    static void postPreview(int outerWindowId, String pageUrl, String pagePostData, String contentType, int flags) {
        // With form data, the string holds raw request headers and body. For example, body "q=x"
        // gives "Content-Type: <type>\r\nContent-Length: 3\r\n\r\nq=x". The JSON codec turns it
        // into a script string literal; without form data it is null and no stream is made.
        String json = pagePostData == null ? "null" : BrowserManager.getJsonCodec().toJson(
                "Content-Type: " + contentType + "\r\nContent-Length: " + pagePostData.length() + "\r\n\r\n" + pagePostData);
        // The script builds an XPCOM string input stream from the data. It then calls
        // nsIWebNavigation.loadURI on the chosen window with the URL, the given load flags, no
        // referrer, the stream, and no extra headers.
        ScriptInjector.executeInChrome("var data=" + json + ", stream=null;"
                + "if (data != null) { stream=Components.classes['@mozilla.org/io/string-input-stream;1'].createInstance(Components.interfaces.nsIStringInputStream); stream.setData(data, data.length); }"
                + ScriptInjector.getOuterWindowExpression(outerWindowId) + ".QueryInterface(Components.interfaces.nsIWebNavigation).loadURI("
                + BrowserManager.getJsonCodec().toJson(pageUrl) + "," + flags + ",null,stream,null);");
    }

    static final class PreviewLoader {
        final BaseView view;

        PreviewLoader(BaseView view) {
            this.view = view;
        }

        void refresh() {
            // Posted to the UI thread and checked again, since the preview may have closed before
            // the task runs.
            view.getDisplay().asyncExec(() -> {
                if (view.previewFrame != null && !view.previewFrame.isDisposed()) {
                    view.previewFrame.layout(true, true);
                    view.browser.redraw();
                }
            });
        }
    }

    /**
     * Follows the page browser's top-level navigation; while navigation is disabled only the pages the
     * view loads itself are let through.
     */
    public final class Navigator extends LocationAdapter {
        boolean enabled = true;
        /**
         * The one URL that may load while navigation is disabled; loadUrl sets it and reset clears
         * it.
         */
        String expected;

        public void reset() {
            expected = null;
        }

        @Override
        public void changing(LocationEvent event) {
            // Frame loads, enabled navigation, about:blank and the expected URL all pass. Anything
            // else is cancelled through doit=false; for example, a link the user clicks while
            // disabled is blocked and logged.
            if (!event.top || enabled || "about:blank".equals(event.location) || event.location.equals(expected)) {
                return;
            }
            LOG.info("Navigation to {} blocked", event.location);
            event.doit = false;
        }

        @Override
        public void changed(LocationEvent event) {
            // Each top-level load other than about:blank is appended, so revisiting a page adds it
            // again.
            if (event.top && !"about:blank".equals(event.location)) {
                items.add(event.location);
            }
        }
    }

    /**
     * Shows in the header whether the page is being captured.
     */
    public static final class CapturePanel {
        private final Label label;
        /**
         * active decides whether the label shows anything; multiRequest only changes the wording
         * while active.
         */
        private boolean active;
        boolean multiRequest;

        CapturePanel(Composite header) {
            label = new Label(header, SWT.NONE);
            label.setLayoutData(new GridData());
            label.setFont(BrowserManager.getFont(8, SWT.BOLD));
            update();
        }

        public void setActive(boolean active) {
            // The flag is set at once, and the label change is posted to the UI thread.
            this.active = active;
            BrowserManager.runOnUiThread(() -> {
                update();
                return null;
            });
        }

        void update() {
            if (!label.isDisposed()) {
                label.setText(active ? (multiRequest ? "Capturing (multiple requests)" : "Capturing") : "");
                // The header is laid out again because the label's width changes with its text.
                label.getParent().layout(true);
            }
        }
    }

    /**
     * Shows the splash page in the page browser until a page is loaded.
     */
    final class Startup {
        void init() {
            // The splash page shows only when the page browser exists and has no address or only
            // about:blank.
            if (browser != null && !browser.isDisposed() && (getCurrentUrl().isEmpty() || "about:blank".equals(getCurrentUrl()))) {
                loadPage(getSplashPage());
            }
        }
    }
}
