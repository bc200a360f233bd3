package app.ui;

import org.eclipse.swt.browser.Browser;

/**
 * What a tab of the main window shows.
 */
public interface TabContent {
    void close();

    boolean canClose();

    Browser getBrowser();

    void onSelected();
}
