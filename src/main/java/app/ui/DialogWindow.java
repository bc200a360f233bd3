/*
 * Opens a child shell holding an embedded browser, gives the page a dialog API object under a
 * configurable name, then loads the given URL. The package-visible fields width, height,
 * dialogName, debugProperty and flags are settings to adjust before open is called.
 */
package app.ui;

import api.ScriptInjector;
import com.google.common.base.Suppliers;
import com.syvifen.builder.api.dialog.DialogApi;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * Browser window for running dialogs from embedded browser
 */
public class DialogWindow {

    /**
     * Shared by all windows so each window's injector gets a distinct name, for example
     * BrowserWindow_1 for the first window opened and BrowserWindow_2 for the next.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private ScriptInjector helper;

    int width = 500;
    int height = 300;
    String dialogName = "dialog";
    String debugProperty = "debug-dialog";
    /**
     * A null value makes open build the shell with SWT's default style.
     */
    Integer flags = SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM;

    Shell shell;

    private Browser browser;

    public final void open(Shell parent, String url, Browser parentBrowser) {
        if (flags != null) {
            shell = new Shell(parent, flags.intValue());
        } else {
            shell = new Shell(parent);
        }
        shell.setSize(this.width, this.height);
        SWTUtils.centerOnMonitor(shell);
        shell.setLayout(new FillLayout());

        // The browser is the shell's only child, so FillLayout stretches it over the whole window.
        browser = new MacVisibilityBrowser(shell, SWT.MOZILLA);

        helper = new ScriptInjector(
                "BrowserWindow_" + counter.incrementAndGet(),
                browser);

        // the dialog api, registered under the configured name
        DialogApi dialogApi = new DialogApi(browser, parentBrowser);
        // The API is registered before setUrl runs, so it exists before the page starts loading.
        helper.registerApi(dialogName, Suppliers.ofInstance(dialogApi), null);

        // the debug property is read but not acted upon
        "true".equalsIgnoreCase(System.getProperty(this.debugProperty));

        browser.setUrl(url);
        shell.open();
    }


}
