/*
 * Builds one tab of the main window: an address bar with back, forward and reload buttons and a
 * text field, above a browser, wired to navigation, the tab's title and favicon, keyboard
 * shortcuts and a drop-down of suggestions. initialize and setTabItem both use the browser and the
 * url field, so the browser must exist first, either handed in through setBrowser or made by
 * createControl. Title changes from http or https pages go into a history list shared by every
 * tab, which findSuggestions searches for the drop-down. close disposes the widgets once, and
 * canClose asks every registered CloseGuard first.
 */
package app.ui;

import com.google.common.collect.Lists;
import com.syvifen.builder.bootstrap.utils.SWTUtils;
import com.syvifen.builder.swt.data.BarItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import util.UrlUtils;

/**
 * A tab showing one browser under an address bar.
 */
public class BrowserTab implements TabContent {
    /**
     * Cap on the shared history: adding a 501st entry drops the oldest one, at index 500.
     */
    private static final int MAX_HISTORY = 500;
    // pages visited in any tab, newest first: the address bar suggests from them
    private static final List<BarItem> history = Lists.newArrayList();
    /**
     * Each icon is loaded on first request and then shared by every tab.
     */
    private static Image placeholder, defaultIcon, google;

    public String baseUrl;
    Browser browser;
    /**
     * Address to open first; initialize loads it and setTabItem fetches its favicon, so set it
     * before those calls.
     */
    private String url;
    String postData;
    private Composite control;
    private CTabFolder tabFolder;
    private CTabItem tabItem;
    /**
     * Set by the first close so that later calls do nothing.
     */
    private boolean closed;
    Text urlField;
    private IconLabel backButton, forwardButton;
    private final List<CloseGuard> closeGuards = Lists.newArrayList();

    public final void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public Browser getBrowser() {
        return browser;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final Control getControl() {
        return control;
    }

    public final Display getDisplay() {
        return control.getDisplay();
    }

    public final CTabItem getTabItem() {
        return tabItem;
    }

    public final CTabFolder getTabFolder() {
        return tabFolder;
    }

    public String getPostData() {
        return postData;
    }

    public final void createControl(CTabFolder folder) {
        tabFolder = folder;
        control = new Composite(folder, SWT.NONE);
        control.setLayout(SWTUtils.makeDefaultLayout());
        createContent(control);
    }

    /**
     * The address bar is made before the browser so that it comes first among the parent's
     * children. A browser given through setBrowser is moved into this tab rather than replaced.
     */
    void createContent(Composite parent) {
        createAddressBar(parent);
        if (browser == null) {
            browser = new MacVisibilityBrowser(parent, SWT.MOZILLA);
        } else {
            browser.setParent(parent);
        }
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        browser.addTitleListener(new TitleListener() {
            @Override
            public void changed(TitleEvent event) {
                onTitleChanged(event);
            }
        });
    }

    final void createAddressBar(Composite parent) {
        Suggestions.AddressBar bar = new Suggestions.AddressBar();
        bar.container = new Composite(parent, SWT.NONE);
        bar.container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        bar.container.setLayout(SWTUtils.makeDefaultLayout(4));
        // The buttons call getBrowser when clicked, so they act on whatever browser the tab holds
        // at that moment.
        backButton = BrowserManager.createButton(bar.container, "back", new Runnable() {
            @Override
            public void run() {
                getBrowser().back();
            }
        });
        forwardButton = BrowserManager.createButton(bar.container, "forward", new Runnable() {
            @Override
            public void run() {
                getBrowser().forward();
            }
        });
        BrowserManager.createButton(bar.container, "reload", new Runnable() {
            @Override
            public void run() {
                getBrowser().refresh();
            }
        });
        urlField = new Text(bar.container, SWT.SINGLE | SWT.BORDER);
        urlField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        urlField.setFont(BrowserManager.getFont(10));
        bar.input = urlField;
        bar.inputArea = urlField;
        // Both constructors attach themselves to the address field, so urlField and bar.input must
        // be set before they run.
        new UrlFieldListener(this);
        new Suggestions(this, bar);
    }

    public void initialize() {
        Browser tabBrowser = getBrowser();
        tabBrowser.addOpenWindowListener(new PopupWindowListener(this, BrowserManager.isDebug()));
        tabBrowser.addLocationListener(new LocationAdapter() {
            @Override
            public void changed(LocationEvent event) {
                // Only the top-level frame updates the address bar; a frame loading inside the
                // page would otherwise overwrite it.
                if (event.top) {
                    onLocationChanged(event.location);
                }
            }
        });
        if (url != null) {
            tabBrowser.setUrl(url);
        }
    }

    public final void setTabItem(CTabItem item) {
        tabItem = item;
        // The tab shows this text and the placeholder icon until the page gives a non-empty title
        // and the favicon is known.
        item.setText("Loading...");
        item.setImage(placeholderImage());
        Browser tabBrowser = getBrowser();
        FaviconCache favicons = new FaviconCache(item, tabBrowser);
        favicons.locationListener = new FaviconLocationListener(favicons);
        tabBrowser.addLocationListener(favicons.locationListener);
        tabBrowser.addDisposeListener(new FaviconDisposeListener(favicons));
        favicons.loadFor(url != null ? url : tabBrowser.getUrl());
    }

    public void onTitleChanged(TitleEvent event) {
        String title = event.title == null ? "" : event.title.trim();
        if (tabItem != null && !tabItem.isDisposed() && !title.isEmpty()) {
            // A 45-character title shows as its first 30 characters plus "...", while the tooltip
            // keeps the whole title.
            tabItem.setText(title.length() > 30 ? title.substring(0, 30) + "..." : title);
            tabItem.setToolTipText(title);
        }
        String location = getBrowser().getUrl();
        // Only this tab's own browser on an http or https page is recorded; a page with an empty
        // title is still remembered, with no title.
        if (event.widget == getBrowser() && (location.startsWith("http://") || location.startsWith("https://"))) {
            remember(location, title);
        }
    }

    void onLocationChanged(String location) {
        // The field is left alone while it has focus, so a page load does not overwrite what the
        // user is typing.
        if (urlField != null && !urlField.isDisposed() && !urlField.isFocusControl()) {
            urlField.setText(filterUrl(location));
        }
        if (backButton != null && !backButton.isDisposed()) {
            backButton.setEnabled(getBrowser().isBackEnabled());
            forwardButton.setEnabled(getBrowser().isForwardEnabled());
        }
    }

    /**
     * about:blank and null both show as an empty field; subclasses may change what is shown.
     */
    protected String filterUrl(String url) {
        return url == null || url.equals("about:blank") ? "" : url;
    }

    /**
     * Goes to what the user typed: a URL, a host name, or words to search for.
     */
    public void navigate(String text) {
        String target = text.trim();
        if (target.isEmpty()) {
            return;
        }
        // a host name and port, like localhost:8000/page, has no scheme
        boolean hostAndPort = target.matches("[a-zA-Z][a-zA-Z0-9.-]*:\\d+([/?#].*)?");
        // hostAndPort is tested first because "localhost:8000/page" also looks like a scheme,
        // "localhost:", to the second pattern.
        if (hostAndPort || !target.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            target = hostAndPort || target.contains(".") && !target.contains(" ") ? "http://" + target : googleSearchUrl(target);
        }
        load(target);
        getBrowser().setFocus();
    }

    void load(String target) {
        // A typed address is a plain request, so any post data from an earlier load is dropped.
        postData = null;
        getBrowser().setUrl(target);
    }

    public final void addLocationListener(LocationListener listener) {
        // The listener is added through BrowserManager.runOnUiThread, which takes a callable,
        // hence the null returned.
        BrowserManager.runOnUiThread(() -> {
            getBrowser().addLocationListener(listener);
            return null;
        });
    }

    public final void addCloseGuard(CloseGuard guard) {
        closeGuards.add(guard);
    }

    public final void openDialog(String url, Integer width, Integer height) {
        BrowserManager.runOnUiThread(() -> {
            DialogWindow dialog = new DialogWindow();
            // A null width or height leaves the dialog's own default in place.
            if (width != null) {
                dialog.width = width;
            }
            if (height != null) {
                dialog.height = height;
            }
            dialog.open(control.getShell(), url, getBrowser());
            return null;
        });
    }

    final void handleKey(Event event) {
        // SWT.MOD1 is Ctrl, or Command on macOS.
        boolean primaryModifier = (event.stateMask & SWT.MOD1) != 0;
        if (event.keyCode == SWT.F5) {
            getBrowser().refresh();
        } else if (primaryModifier && event.keyCode == 'l' && urlField != null) {
            urlField.setFocus();
            urlField.selectAll();
        } else if (primaryModifier && event.keyCode == 'w') {
            // Ctrl+W closes the tab only when no guard objects.
            if (canClose()) {
                close();
            }
        } else if ((event.stateMask & SWT.ALT) != 0 && event.keyCode == SWT.ARROW_LEFT) {
            getBrowser().back();
        } else if ((event.stateMask & SWT.ALT) != 0 && event.keyCode == SWT.ARROW_RIGHT) {
            getBrowser().forward();
        } else {
            // Keys not handled here return before doit is cleared, so they reach the widget as
            // usual.
            return;
        }
        event.doit = false;
    }

    @Override
    public boolean canClose() {
        for (CloseGuard guard : closeGuards) {
            // One guard that is not a leaf keeps the tab open; with no guards the tab can always
            // close.
            if (!guard.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (control != null && !control.isDisposed()) {
            // Disposing the composite also disposes the browser inside it; the browser is disposed
            // alone only when no composite was ever made for it.
            control.dispose();
        } else if (getBrowser() != null && !getBrowser().isDisposed()) {
            getBrowser().dispose();
        }
        if (tabItem != null && !tabItem.isDisposed()) {
            tabItem.dispose();
        }
    }

    @Override
    public void onSelected() {
        if (control != null && !control.isDisposed()) {
            // The layout is redone through all descendants before the browser takes focus.
            control.layout(true, true);
            getBrowser().setFocus();
        }
    }

    private static void remember(String href, String title) {
        // The list is shared by every tab, so writers and findSuggestions lock on it.
        synchronized (history) {
            // Visiting an address again moves it to the front instead of adding a second entry.
            history.removeIf(item -> item.getHref().equals(href));
            BarItem item = new BarItem();
            item.setHref(href);
            item.setTitle(title.isEmpty() ? null : title);
            history.add(0, item);
            if (history.size() > MAX_HISTORY) {
                history.remove(MAX_HISTORY);
            }
        }
    }

    /**
     * Visited pages whose address or title contains the query, newest first.
     */
    public static List<BarItem> findSuggestions(Object query) {
        // Matching ignores case under Locale.ROOT, so the result does not depend on the default
        // locale.
        String lowerQuery = String.valueOf(query).toLowerCase(Locale.ROOT);
        List<BarItem> found = Lists.newArrayList();
        synchronized (history) {
            for (BarItem item : history) {
                if (item.getHref().toLowerCase(Locale.ROOT).contains(lowerQuery)
                        || item.getTitle() != null && item.getTitle().toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                    found.add(item);
                    // At most 8 suggestions are returned, the newest first, since history keeps
                    // the newest at index 0.
                    if (found.size() == 8) {
                        break;
                    }
                }
            }
        }
        return found;
    }

    public static String googleSearchUrl(String query) {
        return "https://www.google.com/search?q=" + UrlUtils.encode(query);
    }

    /**
     * The method is synchronized so that two callers cannot each load an image; the assignment
     * inside the return fills the cache on the first call.
     */
    public static synchronized Image placeholderImage() {
        return placeholder = placeholder != null ? placeholder : loadImage("placeholder");
    }

    public static synchronized Image defaultImage() {
        return defaultIcon = defaultIcon != null ? defaultIcon : loadImage("shell16");
    }

    public static synchronized Image googleIcon() {
        return google = google != null ? google : loadImage("google");
    }

    private static Image loadImage(String name) {
        // Icons are read from icons/<name>.png on the class path; an IOException, for example
        // while closing the stream, becomes an IllegalStateException.
        try (InputStream in = BrowserTab.class.getClassLoader().getResourceAsStream("icons/" + name + ".png")) {
            return new Image(Display.getDefault(), in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read icon " + name, e);
        }
    }

    /**
     * Drops down the pages that match what is typed in an address bar.
     */
    static final class Suggestions implements Runnable {
        /**
         * Holds the widgets that Suggestions attaches to: the field typed into and its container.
         */
        static final class AddressBar {
            Text input;
            Composite container;
            Control inputArea;
        }

        final AddressBar addressBar;
        private final BrowserTab tab;
        private final Shell shell;
        private final Table table;
        /**
         * The update that is scheduled but has not yet run; a new keystroke cancels it.
         */
        private ScheduledFuture<?> pending;

        Suggestions(BrowserTab tab, AddressBar addressBar) {
            this.tab = tab;
            this.addressBar = addressBar;
            // The list sits in its own borderless, always-on-top shell owned by the address
            // field's shell.
            shell = new Shell(addressBar.input.getShell(), SWT.NO_TRIM | SWT.ON_TOP);
            shell.setLayout(SWTUtils.makeDefaultLayout());
            table = new Table(shell, SWT.SINGLE | SWT.FULL_SELECTION);
            table.setLayoutData(new GridData(GridData.FILL_BOTH));
            table.addListener(SWT.DefaultSelection, this::open);
            table.addListener(SWT.MouseUp, this::open);
            addressBar.input.addListener(SWT.Modify, e -> schedule());
            // The check runs 200 ms after focus leaves the field, so a click in the list has time
            // to move focus there before run decides whether to hide it.
            addressBar.input.addListener(SWT.FocusOut, e -> addressBar.input.getDisplay().timerExec(200, this));
            addressBar.input.addListener(SWT.DefaultSelection, e -> shell.setVisible(false));
            addressBar.input.addListener(SWT.KeyDown, e -> {
                // The Down arrow moves focus into the list and selects its first row, but only
                // when the list is showing and has rows.
                if (e.keyCode == SWT.ARROW_DOWN && shell.isVisible() && table.getItemCount() > 0) {
                    table.setFocus();
                    table.setSelection(0);
                }
            });
            // The popup shell has a different parent, so it is disposed together with the field by
            // hand.
            addressBar.input.addListener(SWT.Dispose, e -> shell.dispose());
        }

        private void schedule() {
            // Only typing by the user triggers an update; text set while the field has no focus
            // does not open the list.
            if (addressBar.input.isFocusControl()) {
                if (pending != null) {
                    // Cancelling the previous update means typing "abc" quickly runs a single
                    // update, 200 ms after the last key.
                    pending.cancel(false);
                }
                pending = BrowserManager.getScheduler().schedule(new SuggestionUpdater(this, shell, table), 200, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Runs on both Enter and mouse-up in the list; each row carries its BarItem as data, whose
         * address is loaded.
         */
        private void open(Event event) {
            TableItem[] selection = table.getSelection();
            if (selection.length > 0) {
                shell.setVisible(false);
                BarItem item = (BarItem) selection[0].getData();
                addressBar.input.setText(item.getHref());
                tab.navigate(item.getHref());
            }
        }

        // hides the list once the focus has left both the address bar and the list
        @Override
        public void run() {
            if (!shell.isDisposed() && !addressBar.input.isDisposed() && !addressBar.input.isFocusControl() && !table.isFocusControl()) {
                shell.setVisible(false);
            }
        }

        /**
         * Static hook through which other classes in this package set the pending update.
         */
        static void setPending(Suggestions suggestions, ScheduledFuture<?> pending) {
            suggestions.pending = pending;
        }
    }
}
