/*
 * Handles a page's request to open a new window. It creates a standalone shell that is never
 * opened here, puts a browser in it, installs a PopupNavigator on that browser, and returns the
 * browser through the event so SWT loads the new window in it.
 */
package app.ui;

import java.beans.ConstructorProperties;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

    final class PopupWindowListener implements OpenWindowListener {
        final BrowserTab browserTab;

        final boolean debug;

        @Override public final void open(WindowEvent event) {
            final Shell shell = new Shell();
            // Moving this browser into another composite disposes the temporary shell in finally,
            // so the shell goes away even if setParent throws.
            final Browser browser = new MacVisibilityBrowser(shell, 8421376) {
                @Override
                public boolean setParent(Composite parent) {
                    try {
                        return super.setParent(parent);
                    }
                    finally {
                        shell.dispose();
                    }
                }

                @Override
                protected void checkSubclass() { }
            };
            shell.setLayout(new FillLayout());
            // watch where the new window navigates to
            PopupNavigator popupNavigator = new PopupNavigator(this, browser, shell);
            // run is called directly, so both listeners are in place before the event hands the
            // browser back.
            popupNavigator.run();
            // hand the new browser to the opener
            event.browser = browser;
        }

        @ConstructorProperties(value = { "browserTab", "debug" })
        public PopupWindowListener(BrowserTab browserTab, boolean debug) {
            super();
            this.browserTab = browserTab;
            this.debug = debug;
        }
    }
