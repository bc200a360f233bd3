/*
 * Sets up and runs the embedded browser application: it reads the profile's settings, starts a
 * hidden control browser, opens URLs in the right kind of tab, routes keyboard shortcuts and
 * shares thread pools, a JSON codec and cached fonts. The constructor records itself as the shared
 * instance. StartupTask then loads the control page, LocationHandler checks where it landed, and
 * DelayedSetup or reportContactFailure finishes or aborts startup. Tab creation always adds a
 * loading placeholder first and fills it later on the display thread through attachTab. The state
 * shared with those helpers (tabs, controlBrowser, contactFailed) is guarded by this object's
 * monitor or by lock.
 */
package app.ui;

import app.regex.RegexPattern;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.syvifen.builder.bootstrap.Constants;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.utils.FileUtils;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import crawl.Downloader;
import api.ScriptInjector;
import app.json.JsonCodec;
import download.RequestExecutor;

import java.beans.ConstructorProperties;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserManager {

    public static final Logger log = LoggerFactory.getLogger(BrowserManager.class);

    /**
     * Guards only the one-time creation of controlBrowser in createControlBrowser. It is a
     * different monitor from the one reportContactFailure and LocationHandler take.
     */
    final Object lock = new Object[0];

    /**
     * Guava's exiting wrappers make the pool threads daemon threads, so these shared pools never
     * keep the JVM alive after the UI ends.
     */
    private static final ScheduledExecutorService scheduler = MoreExecutors.getExitingScheduledExecutorService((ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(10));
    private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(MoreExecutors.getExitingExecutorService((ThreadPoolExecutor) Executors.newFixedThreadPool(10)));
    private static final Downloader fetchExecutor;

    static {
        // The fetcher sits on an unbounded cached pool, also wrapped so its threads do not block
        // JVM exit.
        fetchExecutor = new RequestExecutor(MoreExecutors.listeningDecorator(MoreExecutors.getExitingExecutorService((ThreadPoolExecutor) Executors.newCachedThreadPool())), 60, 60);
    }

    /**
     * One codec is shared by all callers, and it skips JSON properties it has no mapping for
     * instead of failing on them.
     */
    static final JsonCodec jsonCodec = new JsonCodec().ignoreUnknownProperties();

    /**
     * Set by the constructor, so if more than one manager is built, the most recently constructed
     * one wins.
     */
    private static BrowserManager instance;

    final URL workflowUrl, barnUrl;
    public final String dataUrl;
    final String startUrl;
    final String defaultUrl;
    public final String baseUrl;
    public final String apiBaseUrl;
    /**
     * External renderer URL. Can be undefined.
     */
    public final String renderUrl;
    /**
     * Is the renderer used?
     */
    public final boolean prerender;

    /**
     * Main tab window.
     */
    MainWindow tabs;

    //core handles
    public Browser controlBrowser;
    /**
     * Set only by reportContactFailure. Once it is true, LocationHandler ignores all later
     * location changes of the control browser.
     */
    boolean contactFailed;
    /**
     * Event time of the last key event that passed the duplicate check in handleKey.
     */
    private int lastKeyTime;
    boolean showIoButton;

    public Display display;

    //loading cache
    private static final LoadingCache<FontSpec, Font> fontCache;

    /**
     * Name of the current profile.
     */
    public String name;
    private BundleContext bundleContext;

    @SneakyThrows
    public BrowserManager(String defaultUrl, String profileName, BundleContext bundleContext) {
        super();
        // The instance is published before any setting is read, so it is already visible even if
        // one of the URL settings below makes the constructor throw.
        instance = this;
        this.name = profileName;
        this.bundleContext = bundleContext;

        // An unparsable default URL is silently replaced by a fixed internal URL instead of
        // failing the constructor.
        URL validUrl = null;
        try {
            validUrl = new URL(defaultUrl);
        } catch (MalformedURLException ignored) {
        }

        this.defaultUrl = validUrl == null ? "syvifen://webquery" : defaultUrl;
        // These URL settings are required. A missing setting passes null to new URL, and that
        // MalformedURLException escapes the constructor unchecked through @SneakyThrows.
        this.workflowUrl = new URL(this.getSetting("browser.workflow.url", null));
        this.barnUrl = new URL(this.getSetting("browser.barn.url", null));
        this.renderUrl = this.getSetting("browser.render.url", null);
        // The two flags are parsed differently: prerender accepts "true" in any case, while the IO
        // button needs exactly "true", so "TRUE" turns on the first but not the second.
        this.prerender = "true".equalsIgnoreCase(this.getSetting("browser.prerender", null));
        this.dataUrl = this.getSetting("browser.data.url", null);
        this.startUrl = this.getSetting("browser.start.url", null);
        this.showIoButton = "true".equals(this.getSetting("browser.iobutton", null));
        this.apiBaseUrl = buildOrigin(new URL(this.getSetting("browser.api.url", null)));
        this.baseUrl = buildOrigin(this.workflowUrl);
    }

    /**
     * Reads from the OSGi bundle context when one was given, and otherwise from JVM system
     * properties. In both cases a missing key yields defaultValue.
     */
    public final String getSetting(final String key, String defaultValue) {
        if (this.bundleContext == null) {
            return System.getProperty(key, defaultValue);
        }
        String property = this.bundleContext.getProperty(key);
        return property == null ? defaultValue : property;
    }

    private static String buildOrigin(URL url) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(url.getProtocol()).append(":").append("//").append(url.getHost());
        if (url.getPort() >= 0) {
            buffer.append(':').append(Integer.toString(url.getPort()));
        }
        buffer.append('/');
        return buffer.toString();
    }

    @SneakyThrows
    public final void openInOwlView(BrowserTab tab) {
        String url = tab.getBrowser().getUrl();
        this.openOwlTab(OwlBrowserView.buildUrl(url));
    }

    /**
     * Runs the callable on the default display's thread and reports its result or exception
     * through the returned future. On the UI thread it runs at once and the future is already
     * done. From any other thread it is queued with asyncExec, and the future completes only when
     * the event loop gets to it.
     */
    public static <X> ListenableFuture<X> runOnUiThread(final Callable<X> callable) {
        if (Display.getDefault().getThread() == Thread.currentThread()) {
            try {
                return Futures.immediateFuture(callable.call());
            } catch (final Exception e) {
                return Futures.immediateFailedFuture(e);
            }
        } else {
            final SettableFuture future = SettableFuture.create();
            Runnable runnable = new Runnable() {
                public final void run() {
                    try {
                        future.set(callable.call());
                    } catch (Throwable e) {
                        future.setException(e);
                    }

                }
            };
            Display.getDefault().asyncExec(runnable);
            return future;
        }
    }

    /**
     * Disable history tracking of following URLs.
     */
    final List<String> historyBlacklistUrls() {
        // The pages listed here are what createControlBrowser turns into the
        // window.historyBlacklist pattern. A null dataUrl would end up inside that joined pattern.
        return Arrays.asList("chrome://global/content/console.xul", BuilderPage.extractorUrl(), BuilderPage.builderUrl(), this.dataUrl);
    }

    /**
     * Returns a tab only when the selected item is live, has a control and that control's shell is
     * the active shell. When focus is in some other window, key routing gets null and the event
     * goes nowhere.
     */
    public final BrowserTab getActiveTab() {
        CTabItem selection = this.tabs.tabFolder.getSelection();
        return selection != null && !selection.isDisposed() && selection.getControl() != null && selection.getControl().getShell() == Display.getDefault().getActiveShell() ? (BrowserTab) selection.getData(TabContent.class.getName()) : null;
    }

    @SneakyThrows
    final BrowserTab createTab(Browser browser) {
        // The placeholder item is added first, and attachTab later fills that same item on the
        // display thread, so the caller gets the tab object before its control exists.
        CTabItem loadingTab = this.tabs.addLoadingTab();
        BrowserTab tab = newTabFor(browser);
        this.attachTab(loadingTab, tab);
        return tab;
    }

    private static BrowserTab newTabFor(Browser browser) {
        BrowserTab tab = new BrowserTab();
        tab.setBrowser(browser);
        return tab;
    }

    /**
     * Open a composite containing a Browser widget as a tab.
     */
    final BrowserTab openBuilderTab(String baseUrl) {
        CTabItem loadingTab = this.tabs.addLoadingTab();
        BuilderPage page = new BuilderPage();
        page.baseUrl = baseUrl;
        this.attachTab(loadingTab, page);
        return page;
    }

    /**
     * Open a composite containing a Browser widget as a tab.
     */
    final BrowserTab openOwlTab(String baseUrl) {
        CTabItem loadingTab = this.tabs.addLoadingTab();
        OwlBrowserView page = new OwlBrowserView();
        page.baseUrl = baseUrl;
        this.attachTab(loadingTab, page);
        return page;
    }

    final BrowserTab openHome() {
        return this.openUrl(this.startUrl);
    }

    @SneakyThrows
    public final BrowserTab openUrl(String url) {
        // Builder and Owl URLs get their special page types with the version stripped. Plain
        // http(s) URLs open in an ordinary tab, and any other scheme falls back to the start page.
        if (BuilderPage.isBuilderUrl(url)) {
            return this.openBuilderTab(BuilderPage.stripBuilderVersion(url));
        } else if (OwlBrowserView.isOwlUrl(url)) {
            return this.openOwlTab(OwlBrowserView.stripVersion(url));
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return this.openHome();
        } else {
            CTabItem loadingTab = this.tabs.addLoadingTab();
            // The tab gets no Browser here; only the URL is recorded and the widget is made later
            // in createControlArea via attachTab.
            BrowserTab tab = newTabFor(null);
            tab.setUrl(url);
            this.attachTab(loadingTab, tab);
            return tab;
        }
    }

    public static IconLabel createButton(Composite parent, String text, Runnable task) {
        return new IconLabel(parent, 32, text, task);
    }

    /**
     * An event whose time is not later than the last accepted one is treated as a repeat. For
     * example, a re-delivered key with the same time gives a difference of 0 and is dropped before
     * any shortcut runs.
     */
    final void handleKey(Event event) {
        if (event.time - lastKeyTime <= 0) {
            return; // WebKitGTK hands the display again, later, the keys its page did not take
        }
        lastKeyTime = event.time;
        // MOD1 is SWT's primary modifier, Ctrl on most platforms and Command on macOS.
        if ((event.stateMask & SWT.MOD1) != 0) {
            switch (event.keyCode) {
                // MOD1+N / MOD1+T open the start page
                case 'n':
                case 't':
                    // Clearing doit keeps the page and the active tab from also acting on the
                    // shortcut. Failures are only logged, so a broken start page never breaks key
                    // handling.
                    event.doit = false;
                    try {
                        this.openHome();
                        return;
                    } catch (Exception e) {
                        log.error("Error", e);
                        return;
                    }
                default:
                    break;
            }
        }

        // Any key that is not a shortcut is handed to the active tab, if a tab of the active shell
        // is selected.
        BrowserTab activeTab = this.getActiveTab();
        if (activeTab != null) {
            activeTab.handleKey(event);
        }

    }

    @SneakyThrows
    public static void configureXulRunner() {
        // The Mozilla profile lives under the user storage directory and is created on first use
        // before SWT is told its path.
        File mozillaProfileDir = new File(FileUtils.getUserStorageDirectory(), "mozilla");
        if (!mozillaProfileDir.exists()) {
            mozillaProfileDir.mkdirs();
        }

        System.setProperty("org.eclipse.swt.browser.MOZ_PROFILE_PATH", mozillaProfileDir.getAbsolutePath());
        File xulrunnerPath;
        // The "xul" system property overrides the location. Otherwise the runtime is looked up
        // under the install location, and setting xul.version=V selects
        // xulrunner-versions/V/xulrunner instead of plain xulrunner.
        if (System.getProperty("xul") != null) {
            xulrunnerPath = (new File(System.getProperty("xul"))).getCanonicalFile();
        } else {
            xulrunnerPath = new File(FileLocator.toFileURL(Platform.getInstallLocation().getURL()).getPath());
            String xulVersion = System.getProperty("xul.version");
            String path = "xulrunner";
            if (xulVersion != null) {
                path = "xulrunner-versions" + File.separator + xulVersion + File.separator + "xulrunner";
            }

            xulrunnerPath = new File(xulrunnerPath, path);
        }

        // If no runtime directory is found, setup stops here without setting XULRunnerPath and
        // without copying preferences, leaving SWT to its own lookup.
        if (!xulrunnerPath.exists() || !xulrunnerPath.isDirectory()) {
            System.err.println("xulrunner(" + xulrunnerPath.getAbsolutePath() + ")" + " not a directory or doesn't exist!");
            return;
        }

        System.setProperty("org.eclipse.swt.browser.XULRunnerPath", xulrunnerPath.getAbsolutePath());
        File prefsDir = new File(new File(xulrunnerPath, "defaults"), "preferences");
        prefsDir.mkdirs();
        // The bundled prefs/user.js replaces any existing copy on every start, because the stream
        // is opened without append.
        try (InputStream input = BrowserManager.class.getClassLoader().getResourceAsStream("prefs/user.js");
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(new File(prefsDir, "user.js"), false))) {
            FileUtils.copy(input, output);
        }

        // On Windows only, a prefs.js under APPDATA's Mozilla/eclipse folder is deleted if
        // present.
        if (SWTUtils.getOs() == Constants.OS.WINDOWS
                && System.getenv("APPDATA") != null) {
            File legacyPrefs = new File(System.getenv("APPDATA") + File.separator + "Mozilla" + File.separator + "eclipse" + File.separator + "prefs.js");
            if (legacyPrefs.exists()) {
                legacyPrefs.delete();
            }
        }

        log.warn("Using xul @ {}", System.getProperty("org.eclipse.swt.browser.XULRunnerPath"));
    }

    public static Font getFont(int size) {
        return getFont(size, 0);
    }

    @SneakyThrows
    public static Font getFont(int size, int style) {
        // Fonts are shared per size and style. Callers must not dispose a returned Font, because
        // the cache disposes it when the entry is removed.
        return fontCache.get(new BrowserManager.FontSpec(size, style));
    }

    public static void showError(final String message, final Throwable error) {
        // The dialog is shown asynchronously on the SwtUI display, so this can be called from any
        // thread. The temporary parent shell is disposed once the modal box is closed.
        SwtUI.run().getDisplay().asyncExec(new Runnable() {
            @Override
            public final void run() {
                Shell parent = new Shell();
                MessageBox box = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
                box.setText("Error");
                box.setMessage(message + "\n\n" + error);
                box.open();
                parent.dispose();
            }
        });
    }

    /**
     * All widget work runs later on the display thread. If the tab was closed in the meantime,
     * only the placeholder item is disposed and no control is created.
     */
    void attachTab(final CTabItem item, final BrowserTab tab) {
        this.display.asyncExec(new Runnable() {
            @Override
            public final void run() {
                MainWindow tabs = BrowserManager.this.tabs;

                if (tab.isClosed()) {
                    if (!item.isDisposed()) {
                        item.dispose();
                    }
                } else {
                    tab.createControl(tabs.tabFolder);
                    // The count leaves out one item, and the bar is shown only when more than one
                    // remains. With 3 items, tabCount is 2 and the bar is visible; with 2 items it
                    // is hidden. A null item makes a new closable item at that same index.
                    int tabCount = tabs.tabFolder.getItemCount() - 1;
                    tabs.setTabBarVisible(tabCount > 1);
                    CTabItem tabItem = item == null ? new CTabItem(tabs.tabFolder, SWT.CLOSE, tabCount) : item;
                    tabItem.setData(TabContent.class.getName(), tab);
                    // The tab is initialized after its data is attached to the item but before its
                    // control is set, and selection is queued as a further async step so it
                    // happens after the item is complete.
                    tab.initialize();
                    tabItem.setControl(tab.getControl());
                    tab.setTabItem(tabItem);
                    tabs.tabFolder.getDisplay().asyncExec(new TabSelectTask(tabs, tabItem, tab));
                }
            }
        });
    }

    public static boolean isDebug() {
        return "true".equalsIgnoreCase(System.getProperty("browser.debug"));
    }

    public static ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public static ListeningExecutorService getExecutor() {
        return executor;
    }

    public static Downloader getFetchExecutor() {
        return fetchExecutor;
    }

    public static JsonCodec getJsonCodec() {
        return jsonCodec;
    }

    public static BrowserManager getInstance() {
        return instance;
    }

    static void createControlBrowser(BrowserManager manager) {
        // Creates the hidden control browser at most once per manager; repeated calls with
        // controlBrowser already set do nothing.
        synchronized (manager.lock) {
            if (manager.controlBrowser == null) {
                Shell ctrlShell = new Shell();
                ctrlShell.setLayout(SWTUtils.makeDefaultLayout());
                manager.controlBrowser = new Browser(ctrlShell, SWT.MOZILLA);
                manager.controlBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
                ScriptInjector injector = new ScriptInjector("controlBrowser", manager.controlBrowser);
                // The control shell stays hidden unless the show-controlBrowser system property is
                // "true" in any case.
                final boolean show = "true".equalsIgnoreCase(System.getProperty("show-controlBrowser"));
                Function<String, String> formatUrl = new Function<String, String>() {
                    @Override
                    public final String apply(String url) {
                        return RegexPattern.escape(url);
                    }
                };
                // Builds a pattern anchored at the start that matches any blacklisted URL, each
                // one escaped and joined with "|".
                String blacklistPattern = "^(" + Joiner.on("|").join(Lists.transform(manager.historyBlacklistUrls(), formatUrl)) + ")";
                // Every "http:" is widened to "https?:", so the blacklist also matches the https
                // form of each entry, and the 'i' flag makes the match case-insensitive.
                String init = "window.historyBlacklist=new RegExp(" + jsonCodec.toJson(blacklistPattern.replaceAll("http:", "https?:")) + ",'i');";
                // The before script defines both the regex and the plain URL list in the page
                // before it loads. The after script then reads history.js from the classpath each
                // time it is asked for.
                injector.addBeforeScript(Callables.returning(init + "window.historyBlacklistPages=" + jsonCodec.toJson(manager.historyBlacklistUrls()) + ";"));
                injector.addAfterScript(new Callable() {
                    @Override
                    public final Object call() throws Exception {
                        return Resources.toString(BrowserTab.class.getClassLoader().getResource("history.js"), Charsets.UTF_8);
                    }
                });
                if (show) {
                    ctrlShell.open();
                }

            }
        }
    }

    static void reportContactFailure(BrowserManager manager) {
        // Holds the manager's monitor, the same one LocationHandler.changed takes. It acts only
        // while tabs is still null, so once DelayedSetup has opened the main window, a late timer
        // call does nothing.
        synchronized (manager) {
            if (manager.tabs == null) {
                manager.contactFailed = true;
                MessageBox messageBox = new MessageBox(new Shell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
                messageBox.setMessage("Application could not contact acme.example!");
                messageBox.open();
                // contactFailed is set before the modal dialog so location changes seen meanwhile
                // are ignored. Shutdown is queued only after the user dismisses the dialog.
                manager.display.asyncExec(new ShutdownTask(manager));
            }
        }
    }

    static String controlPageUrl(BrowserManager manager) {
        // The startup check in LocationHandler expects exactly this URL: the Mozilla console page
        // for a Mozilla engine, about:blank for any other.
        return "mozilla".equals(manager.controlBrowser.getBrowserType()) ? "chrome://global/content/console.xul" : "about:blank";
    }

    /**
     * Cache key for fonts. Equality and hash use only size and style.
     */
    static final class FontSpec {

        final int size;
        final int style;

        @Override
        public final boolean equals(Object arg) {
            if (arg == this) {
                return true;
            } else if (!(arg instanceof BrowserManager.FontSpec)) {
                return false;
            } else {
                BrowserManager.FontSpec other = (BrowserManager.FontSpec) arg;
                if (!(this instanceof BrowserManager.FontSpec)) {
                    return false;
                } else if (this.size != other.size) {
                    return false;
                } else {
                    if (this.style != other.style) {
                        return false;
                    }

                    return true;
                }
            }
        }

        @Override
        public final int hashCode() {
            // For example, size 12 and style 1 hash to (59 + 12) * 59 + 1 = 4190.
            int result = 1;
            result = result * 59 + this.size;
            result = result * 59 + this.style;
            return result;
        }

        @Override
        public final String toString() {
            return "SyviFen.FontSpec(size=" + this.size + ", style=" + this.style + ")";
        }

        @ConstructorProperties({"size", "style"})
        public FontSpec(int size, int style) {
            this.size = size;
            this.style = style;
        }
    }

    static {
        fontCache = CacheBuilder.newBuilder().removalListener(new RemovalListener<BrowserManager.FontSpec, Font>() {
            @Override
            public final void onRemoval(RemovalNotification<BrowserManager.FontSpec, Font> notification) {
                // Removing an entry disposes its font, releasing the native handle.
                notification.getValue().dispose();
            }
        }).build(new CacheLoader<BrowserManager.FontSpec, Font>() {
            private Font createFont(BrowserManager.FontSpec spec) {
                // sizes are given for 96 DPI and scaled to the display's DPI
                int fontDpi = Display.getDefault().getDPI().y;
                // Integer arithmetic truncates the result. A 12-point spec on a 144 DPI display
                // gives 12 * 96 / 144 = 8, and at 96 DPI the size is unchanged.
                int fontSize = spec.size * 96 / fontDpi;

                // If creating a font throws, the next family name is tried, ending with a generic
                // sans-serif family.
                try {
                    return new Font(null, "Segoe UI", fontSize, spec.style);
                } catch (Exception e) {
                    try {
                        return new Font(null, "Tahoma", fontSize, spec.style);
                    } catch (Exception e1) {
                        return new Font(null, "SansSerif", fontSize, spec.style);
                    }
                }
            }

            @Override
            public final Font load(BrowserManager.FontSpec key) {
                return createFont(key);
            }
        });
    }
}
