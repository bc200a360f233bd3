/*
 * Drives the builder's embedded browser from worker threads: it loads pages, switches between a
 * browser mode and a server mode, and copies cookies into the browser's own cookie manager.
 * Browser work is handed to the UI thread through builderApi's runAsync and syncExec or the
 * display's asyncExec. A load first clears the page to about:blank. loadUrl stores the real load
 * in pendingCallback, and the location listener registered in the constructor runs it 500 ms after
 * the blank page appears, unless another navigation starts first. Mode switches set page-side
 * globals through injected scripts and then block the calling thread for two seconds.
 */
package com.syvifen.builder.api.builder;

import api.ScriptInjector;
import app.ui.BaseView;
import app.ui.BrowserManager;
import app.ui.LoadFlags;
import publish.PublishRequestBuilder;

import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

public class BrowserHelper {
    /**
     * BROWSER is the starting value of mode, so switchToBrowserMode does nothing until a switch to
     * server mode has happened.
     */
    enum Mode {
        BROWSER, SERVER
    }

    final BuilderApi builderApi;

    public BrowserHelper(final BuilderApi builderApi) {
        this.builderApi = builderApi;
        // Field initializers run before this body, so locationListener is already built when it is
        // registered here.
        builderApi.getBuilderTab().addLocationListener(locationListener);
    }

    private final LocationListener locationListener = new LocationListener() {
        // Holds the latest delayed run so that changing can cancel it; only this listener reads or
        // writes it.
        ScheduledFuture<?> scheduledReload;

        @Override
        public final void changed(final LocationEvent event) {
            // Other locations are ignored, so a load queued by loadUrl stays pending until a blank
            // page is reached.
            if (pendingCallback != null && event.location.equals("about:blank")) {
                // Run the pending callback shortly after the blank page has loaded.
                scheduledReload = BrowserManager.getScheduler().schedule(new Runnable() {
                    @Override
                    public final void run() {
                        pendingCallback.run();
                    }
                }, 500, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public final void changing(final LocationEvent event) {
            // Any navigation within the 500 ms cancels the queued run. pendingCallback stays set,
            // so the next about:blank change schedules it again.
            if (scheduledReload != null)
                scheduledReload.cancel(true);
        }
    };


    /**
     * Set only on the UI thread inside the mode switches, and left unchanged when the browser is
     * disposed. The mode field below, by contrast, is updated at once on the calling thread.
     */
    private boolean browserMode;
    private Mode mode = Mode.BROWSER;
    /**
     * Shared by loadUrl and the listener: non-null means a load is waiting for the blank page, and
     * the callback nulls it before loading.
     */
    Runnable pendingCallback;
    private boolean browserEnabled = true;

    /**
     * @param enabled the browser enabled to set
     */
    final void setBrowserEnabled(final boolean enabled) {
        // The flag is stored at once while the widget changes later on the UI thread, so
        // isBrowserEnabled can report the new value before the widget shows it.
        browserEnabled = enabled;

        builderApi.runAsync(new Runnable() {
            @Override
            public void run() {
                builderApi.getBrowser().setEnabled(enabled);
            }
        });
    }

    /**
     * A null url reloads the page currently shown; otherwise the given url is used. reload is
     * passed on unchanged to LoadTask.
     */
    final void loadUrl(final String url, final boolean reload) {
        // All of the work below runs on the UI thread through runAsync, so this method returns
        // before anything is loaded.
        builderApi.runAsync(new Runnable() {
            private String targetUrl = url;
            private String postData = null;
            private String contentType = "application/x-www-form-urlencoded";
            // Bypasses cache, history and proxy, stops current content and marks the load as a
            // refresh.
            private int loadFlags = LoadFlags.LOAD_FLAGS_BYPASS_CACHE.flags | LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.flags | LoadFlags.LOAD_FLAGS_IS_REFRESH.flags | LoadFlags.LOAD_FLAGS_BYPASS_PROXY.flags | LoadFlags.LOAD_FLAGS_STOP_CONTENT.flags;

            // Works out the url (and any post data) to load, then loads it, going through about:blank first if needed.
            public final void run() {
                builderApi.getBuilderTab().getNavigator().reset();

                if (targetUrl == null) {
                    String url = builderApi.getBrowser().getUrl();
                    // In crawler mode use the canonical link, rewritten to the _escaped_fragment_ form
                    if (builderApi.isCrawlerMode()) {
                        String canonical = (String) ScriptInjector.evaluate(builderApi.getBrowser(), "(function() { var x; try { var links = document.getElementsByTagName('link'); " +
                                " for (var i = 0, l; l = links[i]; i++) { " +
                                " if (l.getAttribute('rel') == 'canonical') { " +
                                " x = l.getAttribute('href'); " +
                                " break; " +
                                " } } " +
                                " } catch ( e ) { }" +
                                " if ( ! x ) " +
                                " x = location.href;" +
                                " return x.replace(/^(.*?)((?:\\?.*)|)#!(.*)$/,function(whole,href,qs,match){ return href+(qs?qs+'&':'?')+'_escaped_fragment_='+match.replace(/&/g,'%26'); })})();");

                        // If the current url is http(s) then resolve the link relative to it
                        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                            // A current url that is not http(s) leaves the canonical value
                            // unresolved, so a relative href is loaded exactly as given.
                            targetUrl = canonical;
                        } else {
                            try {
                                URL currentUrl = new URL(url);
                                URL resolvedUrl = new URL(currentUrl, canonical);
                                targetUrl = resolvedUrl.toString();
                            } catch (final MalformedURLException e) {
                                // The MalformedURLException is thrown on unchecked through
                                // rethrow, which ends this UI-thread run without loading.
                                throw rethrow(e);
                            }
                        }
                    } else {
                        // Outside crawler mode the current url is loaded again, together with
                        // whatever post data the tab reports.
                        postData = builderApi.getBuilderTab().getPostData();
                        targetUrl = url;
                    }
                }
                else {
                    int pos = targetUrl.lastIndexOf('?');
                    // The url is split only when a second '?' comes before the last one. For
                    // example, a?b?c=1 posts c=1 to a?b. With one '?' or none (pos -1 makes the
                    // second search return -1), the url is loaded unchanged with no post data.
                    if (targetUrl.lastIndexOf('?', pos - 1) >= 0) {
                        postData = targetUrl.substring(pos + 1);
                        targetUrl = targetUrl.substring(0, pos);
                    }
                }

                // Built once and run either directly or from pendingCallback, so both paths load
                // with the same url, post data, flags and reload value.
                final Runnable runnable = new LoadTask(builderApi, targetUrl, postData, contentType, loadFlags, reload);

                // Load straight away when the browser is already blank, otherwise clear it first.
                if ("about:blank".equals(builderApi.getBrowser().getUrl())) {
                    runnable.run();
                }
                else {
                    // Nulling the field first marks the load as consumed, so the check below and
                    // later blank-page events cannot start it twice. The load is then deferred to
                    // the UI thread again, after the browser is stopped.
                    pendingCallback = new Runnable() {
                        public void run() {
                            pendingCallback = null;
                            builderApi.getBrowser().getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    builderApi.getBrowser().stop();
                                    runnable.run();
                                }
                            });
                        }
                    };

                    builderApi.getBrowser().getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            builderApi.getBrowser().stop();

                            // A null field means the callback has already run, so there is nothing
                            // left to trigger.
                            if (pendingCallback == null)
                                return;

                            String url = builderApi.getBrowser().getUrl();

                            // Loading about:blank makes the listener fire the callback 500 ms
                            // after the blank page appears. An empty or already blank url gives no
                            // location change to wait for, so the callback runs now.
                            if (!url.isEmpty() && !url.equals("about:blank"))
                                builderApi.getBuilderTab().loadUrl("about:blank", null, null, LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.flags | LoadFlags.LOAD_FLAGS_STOP_CONTENT.flags);
                            else
                                pendingCallback.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns at once if mode is already BROWSER. Otherwise it sets page globals on the UI thread
     * and then blocks the caller for two seconds through pause.
     */
    final void switchToBrowserMode() {
        if (mode == Mode.BROWSER)
            return;

        // mode is set before the UI work, so with a disposed browser mode still becomes BROWSER
        // while browserMode keeps its old value.
        mode = Mode.BROWSER;
        final Runnable runnable = new Runnable() {

            public final void run() {
                if (builderApi.builderTab.getBrowser().isDisposed())
                    return;

                browserMode = true;
                builderApi.getBuilderTab().getNavigator().reset();

                // Crawler mode gets a crawler user agent, a separate cookie jar and cookies
                // disabled. Otherwise the page gets a desktop Firefox user agent, the shared jar
                // and cookies enabled.
                if (builderApi.isCrawlerMode()) {
                    ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.ua=" + BrowserManager.getJsonCodec().toJsLiteral("Mozilla/5.0 (compatible; Googlebot/2.1; +http://crawler.example)"));
                    ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.seperateCookieJar=true;window.disableCookies=true;");
                } else {
                    ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.ua=" + BrowserManager.getJsonCodec().toJsLiteral("Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0"));
                    ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.seperateCookieJar=false;window.disableCookies=false;");
                }

                builderApi.getBuilderTab().setNavigationEnabled(true);
                // The blacklist is off in browser mode; switchToServerMode turns it on except in
                // simple mode.
                ScriptInjector.execute(builderApi.getBrowser(), "window.blacklistEnabled = " + false);
            }
        };

        // syncExec waits for the UI-thread work to finish before the pause starts.
        builderApi.syncExec(runnable);
        pause();
    }

    /**
     * Sleeps two seconds on the calling thread. An interruption comes out as an
     * InterruptedException thrown unchecked through rethrow.
     */
    private static void pause() {
        try {
            Thread.sleep(2000L);
        }
        catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    final void switchToServerMode(final boolean forLogin, final boolean force) {
        // force lets a caller apply the server settings again while already in server mode, for
        // example with a different forLogin.
        if (mode == Mode.SERVER && !force)
            return;

        mode = Mode.SERVER;

        builderApi.syncExec(new Runnable() {
            public final void run() {
                if (builderApi.builderTab.getBrowser().isDisposed())
                    return;

                browserMode = false;

                // Simple mode enables navigation with a desktop user agent and shared, enabled
                // cookies. It returns before the blacklist flag is set, although mode still reads
                // SERVER.
                if (builderApi.isSimpleMode()) {
                    builderApi.getBuilderTab().setNavigationEnabled(true);
                    ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.ua=" + BrowserManager.getJsonCodec().toJsLiteral("Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0"));
                    ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.seperateCookieJar=false;window.disableCookies=false");
                    return;
                }

                ScriptInjector.execute(builderApi.getBrowser(), "window.blacklistEnabled = " + true);

                // For a login, navigation stays on unless the last compilation output says
                // JavaScript is off for login; a missing output counts as on. Otherwise navigation
                // is on only when the page is neither prerendered nor JavaScript-disabled.
                boolean navigationEnabled = forLogin ? !(builderApi.lastCompilationOutput != null && builderApi.lastCompilationOutput.uncompiled.isJavascriptDisabledForLogin()) : (!builderApi.isPrerendered() && !builderApi.isJavascriptDisabled());
                builderApi.getBuilderTab().setNavigationEnabled(navigationEnabled);

                ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.ua=" + BrowserManager.getJsonCodec().toJsLiteral(builderApi.isCrawlerMode() ? "Mozilla/5.0 (compatible; Googlebot/2.1)" : "Mozilla/5.0 (X11; Linux x86_64; rv:15.0) Gecko/20100101 Firefox/15.0"));
                // The jar is shared only when this is not a login, the configuration requires
                // login and extractor mode is on. Cookies are disabled exactly when crawler mode
                // is on.
                ScriptInjector.execute(builderApi.builderTab.getBrowser(), "window.seperateCookieJar=" + (forLogin || !PublishRequestBuilder.requiresLogin(builderApi.getUncompiledConfiguration()) || !builderApi.isExtractorMode()) + ";window.disableCookies=" + builderApi.isCrawlerMode());
            }
        });

        pause();
    }

    public void aboutBlank() {
        builderApi.syncExec(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and waits. If a load is pending, the resulting about:blank
                // change lets the listener start it.
                builderApi.getBrowser().setUrl("about:blank");
            }
        });
    }

    public void copyCookiesFromCookieApiToXul() {
        // The script looks up the cookie manager service and then adds one call per stored cookie;
        // an empty store leaves only this lookup.
        final StringBuilder builder = new StringBuilder("var cookieMgr = Components.classes[\"@mozilla.org/cookiemanager;1\"].getService(Components.interfaces.nsICookieManager2);\n");
        final BaseView builderTab = builderApi.getBuilderTab();
        for (HttpCookie cookie : builderTab.webBrowser.getCookieManager().getCookieStore().getCookies()) {
            long currentTime = System.currentTimeMillis();
            // Each value is turned into a script literal by the JSON codec. A negative max age
            // marks a session cookie. Expiry is the current time in seconds plus max age, so 3600
            // at a current time of 1000000 s gives 1003600.
            builder.append("cookieMgr.add(" +
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.getDomain()) + "," +
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.getPath()) + "," +
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.getName()) + "," +
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.getValue()) + "," +
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.getSecure()) + "," +
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.isHttpOnly()) + "," +
                    // session
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.getMaxAge() < 0) + "," +
                    // expiry
                    BrowserManager.getJsonCodec().toJsLiteral(cookie.getMaxAge() + currentTime / 1000) +
                    ");\n"
            );
        }
        // The script is built on the calling thread, and only its execution in the chrome context
        // is handed to the UI thread, which syncExec waits for.
        final String script = builder.toString();
        builderApi.syncExec(new Runnable() {
            @Override
            public void run() {
                ScriptInjector.executeInChrome(script);
            }
        });
    }

    /**
     * @return the browserEnabled
     */
    public boolean isBrowserEnabled() {
        return this.browserEnabled;
    }

    /**
     * @return the browserMode
     */
    public boolean isBrowserMode() {
        return this.browserMode;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as it is.
        // The RuntimeException return type is never produced; it only lets callers write throw
        // rethrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
}
