/*
 * Handles the show event of a pop-up browser window for its PopupNavigator owner. If the owner has
 * no pop-up yet, it routes by the owner's current URL: a debug about:blank page just opens the
 * shell, and pages under the base or API base URL become a tab that reuses this browser. Builder
 * and Owl URLs close the pop-up and open their own tabs with the URL rewritten, while any other
 * page becomes a tab or, without an address bar, a "Pop-up blocked" notice. Once a pop-up exists
 * or has been opened, a further show only disposes the shell.
 */
package app.ui;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.widgets.Shell;

final class PopupVisibilityListener implements VisibilityWindowListener {

    /**
     * Parent manager.
     */
    private PopupNavigator owner;

    /**
     * Pop-up shell.
     */
    private final Shell shell;

    /**
     * Pop-up browser.
     */
    private final Browser browser;

    /**
     * Constructs and initializes the listener.
     *
     * @param owner   event owner
     * @param shell   pop-up shell
     * @param browser pop-up browser
     */
    PopupVisibilityListener(PopupNavigator owner, Shell shell, Browser browser) {
        this.owner = owner;
        this.shell = shell;
        this.browser = browser;
    }

    @Override
    public void hide(WindowEvent event) {
    }

    @Override
    public void show(WindowEvent event) {
        // Routing happens only while the owner has neither a pop-up nor a record of one being
        // opened.
        if (owner.popup == null && !owner.popupOpened) {

            // In debug mode a blank page is shown in its own shell, and the listener stays
            // registered.
            if (owner.currentUrl != null
                    && owner.currentUrl.equals("about:blank")
                    && owner.opener.debug) {

                shell.open();

                return;
            }

            // Removed before routing so that later show events on this browser are not handled
            // again.
            browser.removeVisibilityWindowListener(this);

            if (owner.currentUrl != null) {
                if (owner.currentUrl.startsWith(BrowserManager.getInstance()
                        .baseUrl)
                        || owner.currentUrl
                        .startsWith(BrowserManager.getInstance()
                                .apiBaseUrl)) {
                    owner.popup = BrowserManager.getInstance().createTab(
                            browser);
                    return;
                } else if (BuilderPage.isBuilderUrl(owner.currentUrl)) {
                    // The pop-up is closed first, and the builder URL is passed through
                    // stripBuilderVersion before it opens in a builder tab.
                    PopupNavigator.closePopup(owner);
                    owner.popup = BrowserManager.getInstance().openBuilderTab(
                            BuilderPage.stripBuilderVersion(owner.currentUrl));
                    return;
                } else if (OwlBrowserView.isOwlUrl(owner.currentUrl)) {
                    PopupNavigator.closePopup(owner);
                    owner.popup = BrowserManager.getInstance().openOwlTab(
                            OwlBrowserView.stripVersion(owner.currentUrl));
                    return;
                }
            }

            // A pop-up that asked for no address bar is held back behind a notice; clicking the
            // link makes a tab from this browser, and the other runnable closes the pop-up.
            if (!event.addressBar) {
                InfoPopup.show("Pop-up blocked",
                        "You can click to <A>open the pop-up</A>.",
                        new Runnable() {
                            @Override
                            public void run() {
                                BrowserManager.getInstance().createTab(
                                        browser);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                PopupNavigator.closePopup(owner);
                            }
                        });
            } else {
                owner.popup = BrowserManager.getInstance().createTab(browser);
            }
        } else {
            // The check avoids disposing a shell that is already gone.
            if (!shell.isDisposed()) {
                shell.dispose();
            }
        }
    }
}
