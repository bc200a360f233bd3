/*
 * Builds a view split vertically by a sash form: the top pane is the builder panel, with a help
 * browser beside it when the requested URL carries a helpUrl parameter. The bottom pane,
 * wizardPanel, holds the extractor and builder browsers side by side, in the order set by the
 * wizardOnLeft system property. build() must run first, because setMaximized and the getters use
 * the splitter, panel, browsers and injector it creates. The static helpers compare and rewrite
 * URLs against the builder page URL with its first "/v<digits>/" segment reduced to "/".
 */
package app.ui;

import com.google.common.base.Suppliers;
import com.syvifen.builder.api.browser.IOApi;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;

import api.ScriptInjector;
import util.UrlUtils;

/**
 * Implements the view showing dual browsers for extractor and builder.
 */
public final class BuilderPage extends BaseView {
    // when set, the builder browser and the help browser are placed first
    private static final boolean wizardOnLeft = System.getProperty("wizardOnLeft") != null && "true".equalsIgnoreCase(System.getProperty("wizardOnLeft"));

    /**
     * Vertical sash form whose panes are the top pane added by addHelpPanel and then wizardPanel;
     * setMaximized toggles between them.
     */
    private SashForm splitter;
    private Canvas wizardPanel;
    private Browser extractorBrowser;
    private Browser builderBrowser;
    /**
     * Script injector for the builder browser, made by createWindow in addBuilder; it stays null
     * until build has run.
     */
    private ScriptInjector builderWindow;

    public static boolean isBuilderUrl(String url) {
        String oldPath = builderUrl().replaceFirst("/v\\d+/", "/");
        return url != null && url.startsWith(oldPath);
    }

    public static String stripBuilderVersion(String url) {
        if (url == null) {
            return null;
        }

        String versionedUrl = builderUrl();
        return url.replaceFirst(versionedUrl.replaceFirst("/v\\d+/", "/"), versionedUrl);
    }

    @Override
    public final void build() {
        initBase();
        loadSettings();

        splitter = new SashForm(contentArea, SWT.VERTICAL);
        // A 10-pixel sash gives the user a wider strip to grab between the two panes.
        splitter.SASH_WIDTH = 10;

        GridData data = new GridData(GridData.FILL_BOTH);
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        splitter.setLayoutData(data);

        // possible help panel if provided
        addHelpPanel();

        // Two-column grid so the extractor and builder browsers added next sit side by side.
        wizardPanel = new Canvas(splitter, SWT.NONE);
        wizardPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        wizardPanel.setLayout(SWTUtils.makeDefaultLayout(2));

        if (wizardOnLeft) {
            // builder first, then extractor
            addBuilder(wizardPanel);
            addExtractor(wizardPanel);
        } else {
            // extractor first, then builder
            addExtractor(wizardPanel);
            addBuilder(wizardPanel);
        }

        // SashForm needs one weight per pane, here two, so the top pane gets about 360/650 ≈ 55%
        // of the height and wizardPanel the rest.
        splitter.setWeights(new int[]{360, 290});

        // keeps each sash at least 70 pixels away from the top and bottom edges
        for (Control child : splitter.getChildren()) {
            // Only the Sash controls among the children get the clamping listener; the panes
            // themselves are skipped.
            if (child instanceof Sash) {
                final Sash sash = (Sash) child;
                sash.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        Rectangle area = sash.getParent().getClientArea();
                        // Clamps y into [70, height - 70], so with a height of 800 a drag to 20
                        // becomes 70 and one to 790 becomes 730; below a height of 140 the upper
                        // bound wins.
                        e.y = Math.min(Math.max(e.y, 70), area.height - 70);
                        // Drag events only get their y clamped; the final event also moves the
                        // sash and runs the layout again.
                        if (e.detail != SWT.DRAG) {
                            sash.setBounds(e.x, e.y, e.width, e.height);
                            splitter.layout();
                        }
                    }
                });
            }
        }

        startup.init();

        initMenus();
        startTimers();
    }

    /**
     * Adds the builder browser.
     */
    private void addBuilder(Canvas container) {
        // FILL_VERTICAL with a 410-pixel width hint keeps the builder at a fixed width, while the
        // extractor fills the rest of the row.
        builderBrowser = new MacVisibilityBrowser(container, SWT.MOZILLA);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        data.widthHint = 410;
        builderBrowser.setLayoutData(data);
        // A URL requested for this tab takes precedence over the default builder page.
        String url = requestedUrl != null ? requestedUrl : builderUrl();

        // In debug mode the "#debug" fragment is appended, so ".../builder.html" loads as
        // ".../builder.html#debug".
        if (BrowserManager.isDebug()) {
            url = url + "#debug";
        }

        // attach windows and launch url in it
        builderWindow = createWindow("builder", builderBrowser, ViewType.WIZARD, url);
        builderBrowser.setUrl(url);
        builderWindow.reattach(false);

        // forward title changes to the base view
        builderBrowser.addTitleListener(new TitleListener() {
            @Override
            public void changed(TitleEvent event) {
                // BuilderPage.super is needed because a plain super inside the anonymous listener
                // would refer to Object.
                BuilderPage.super.onTitleChanged(event);
            }
        });
    }

    /**
     * Adds the help browser if a help URL is given, and the builder panel.
     */
    private void addHelpPanel() {
        URL url = null;

        // the help page is passed as the helpUrl parameter of the requested URL
        int index;
        // Requires "helpUrl=" past position 0; when it is absent or at index 0, no help browser is
        // added.
        if (requestedUrl != null && (index = requestedUrl.indexOf("helpUrl=")) > 0) {
            try {
                int end;

                // With no '&' after the parameter, its value runs to the end of the string.
                if ((end = requestedUrl.indexOf('&', index)) < 0) {
                    end = requestedUrl.length();
                }

                url = new URL(UrlUtils.decode(requestedUrl.substring(index + 8, end)));
            } catch (MalformedURLException e) {
                // ignored, no help browser is shown
            }
        }

        // Without a valid help URL the builder panel goes straight into the splitter; otherwise a
        // two-column canvas pairs it with the help browser, in an order that follows wizardOnLeft.
        if (url == null) {
            addBuilderPanel(splitter);
        } else {
            Canvas container = new Canvas(splitter, SWT.NONE);
            container.setLayoutData(new GridData(GridData.FILL_BOTH));
            container.setLayout(SWTUtils.makeDefaultLayout(2));

            if (wizardOnLeft) {
                addHelpBrowser(container, url.toString());
                addBuilderPanel(container);
            } else {
                addBuilderPanel(container);
                addHelpBrowser(container, url.toString());
            }
        }
    }

    /**
     * Adds the help browser component.
     */
    @SneakyThrows
    private void addHelpBrowser(Canvas container, String url) {
        MacVisibilityBrowser helpBrowser = new MacVisibilityBrowser(container, SWT.MOZILLA);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        data.widthHint = 410;
        helpBrowser.setLayoutData(data);

        // windowCounter gives each help injector a distinct name, such as "BrowserHelpWindow_1".
        ScriptInjector helpWindow = new ScriptInjector(
                "BrowserHelpWindow_" + windowCounter.incrementAndGet(),
                helpBrowser);

        String baseUrl = BrowserManager.getInstance().baseUrl;

        // new URL can throw the checked MalformedURLException, which @SneakyThrows rethrows
        // without declaring it.
        helpWindow.domain = new URL(baseUrl).getHost();
        // The supplier returns the same IOApi instance, bound to this page, on every call.
        helpWindow.registerApi("io",
                Suppliers.ofInstance(new IOApi(BuilderPage.this)),
                baseUrl);
        helpBrowser.setUrl(url);
    }

    /**
     * Adds the extractor browser.
     */
    private void addExtractor(Canvas container) {
        extractorBrowser = new MacVisibilityBrowser(container, 8421376);

        // FILL_BOTH lets the extractor take the space left beside the fixed-width builder.
        GridData data = new GridData(GridData.FILL_BOTH);
        ScriptInjector extractorWindow = createWindow("ex", extractorBrowser, ViewType.EXTRACTOR, extractorUrl());
        extractorWindow.reattach(false);
        extractorBrowser.setLayoutData(data);
        // attach windows and launch url in it
        extractorBrowser.setUrl(extractorUrl());
    }

    /**
     * Retrieves the URL of the extractor page.
     *
     * @return extractor page URL
     */
    public static String extractorUrl() {
        // Read from the BrowserManager singleton on each call, so it follows any change to
        // workflowUrl.
        return BrowserManager.getInstance().workflowUrl + "/extractor.html";
    }

    /**
     * Retrieves the URL of the builder page.
     *
     * @return builder page URL
     */
    public static String builderUrl() {
        return BrowserManager.getInstance().workflowUrl + "/builder.html";
    }

    @Override
    public final void setMaximized(boolean maximized) {
        // With maximized true every pane is shown; with false only wizardPanel fills the splitter.
        splitter.setMaximizedControl(maximized ? null : wizardPanel);
        layoutMaximized(headerPanel, maximized);
        // Re-runs the selection handling after the layout change.
        onSelected();
    }

    @Override
    public final void setProgress(int progress) {
    }

    @Override
    public final Browser getExtractorBrowser() {
        return extractorBrowser;
    }

    @Override
    public final Browser getBuilderBrowser() {
        return builderBrowser;
    }

    @Override
    public final ScriptInjector getBuilderWindow() {
        return builderWindow;
    }
}
