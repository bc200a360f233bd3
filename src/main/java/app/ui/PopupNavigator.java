/*
 * Decides what happens to a window that a page asks to open. run attaches a visibility listener
 * and a location listener to the new popup browser. On navigation, a URL under the manager's base
 * URL carrying popup width and height becomes an in-app dialog of that size, and builder or owl
 * URLs become tabs; in each of these cases the popup browser and its shell are closed. For any
 * other URL the location listener only removes itself and leaves the popup alone.
 */
package app.ui;

import api.ScriptInjector;
import com.syvifen.builder.api.browser.IOApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.widgets.Shell;

    final class PopupNavigator implements Runnable {
        /**
         * The last location reported by changing.
         */
        String currentUrl;
        /**
         * The tab opened for a builder or owl URL; closePopup closes it when it is set.
         */
        BrowserTab popup;
        /**
         * Set only on the dialog path.
         */
        boolean popupOpened;
        PopupWindowListener opener;
        final Browser browser;
        final Shell shell;
        private VisibilityWindowListener visibilityListener;
        private LocationListener locationListener;

        PopupNavigator(PopupWindowListener listener, Browser browser, Shell shell) {
            opener = listener;
            this.browser = browser;
            this.shell = shell;
        }

        @Override public final void run() {
            visibilityListener = new PopupVisibilityListener(this, shell, browser);
            locationListener = new LocationListener() {
                private PopupNavigator navigator;

                private final Browser popupBrowser;
                {
                    navigator = PopupNavigator.this;
                    popupBrowser = browser;
                }

                // changing fires before the browser navigates, so the popup can be redirected
                // before any page loads in it.
                @Override public void changing(LocationEvent locationEvent) {
                    if (navigator.popup != null) {
                        // once a popup tab is open, only a plain BrowserTab keeps following navigation
                        if (navigator.popup.getClass() != BrowserTab.class) {
                            return;
                        }
                    }
                    navigator.currentUrl = locationEvent.location;
                    // Only pages under the manager's base URL can ask for the dialog form.
                    if (navigator.currentUrl.startsWith(BrowserManager.getInstance().baseUrl)) {
                        Matcher matcher;
                        // find searches anywhere in the URL but needs this exact parameter order;
                        // for example ?popup&width=400&height=300 gives groups 400 and 300, so the
                        // dialog opens 400 wide and 300 high.
                        if ((matcher = Pattern.compile("\\?popup&width=(\\d+)&height=(\\d+)").matcher(navigator.currentUrl)).find()) {
                            // we got a popup page
                            PopupNavigator.markOpened(navigator);
                            // open a dialog with this page in
                            new IOApi(navigator.opener.browserTab).openDialog(navigator.currentUrl, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
                            // and close the popup
                            PopupNavigator.closePopup(navigator);
                            return;
                        }
                    }
                    // no more events
                    popupBrowser.removeLocationListener(this);
                    // The listener has already been removed, so later navigations in this browser
                    // are not handled a second time.
                    if (BuilderPage.isBuilderUrl(navigator.currentUrl)) {
                        // and close the popup
                        PopupNavigator.closePopup(navigator);
                        // closePopup runs before the new tab is stored, so it closes the popup
                        // browser and shell but not the tab just opened; swapping the two steps
                        // would close the new tab.
                        navigator.popup = BrowserManager.getInstance().openBuilderTab(BuilderPage.stripBuilderVersion(navigator.currentUrl));
                        return;
                    }
                    if (OwlBrowserView.isOwlUrl(navigator.currentUrl)) {
                        // and close the popup
                        PopupNavigator.closePopup(navigator);
                        navigator.popup = BrowserManager.getInstance().openOwlTab(OwlBrowserView.stripVersion(navigator.currentUrl));
                        return;
                    }
                }

                @Override public void changed(LocationEvent locationEvent) {
                }
            };
            // Both listeners go on the popup browser, not on the opener's tab.
            browser.addLocationListener(locationListener);
            browser.addVisibilityWindowListener(visibilityListener);
        }

        // closes the opened tab, the popup browser and its shell
        static void closePopup(PopupNavigator navigator) {
            // Closes the tab, then the browser, then the shell, each one only if it exists and is
            // not already disposed, so calling this twice does no harm.
            if (navigator.popup != null) {
                navigator.popup.close();
            }
            if (navigator.browser != null && !navigator.browser.isDisposed()) {
                ScriptInjector.forceClose(navigator.browser);
            }
            if (navigator.shell != null && !navigator.shell.isDisposed()) {
                navigator.shell.dispose();
            }
        }

        static void markOpened(PopupNavigator navigator) {
            navigator.popupOpened = true;
        }
    }
