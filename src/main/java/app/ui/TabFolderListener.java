/*
 * Decides whether a tab in the main window may close, then tidies up after the close. While
 * quitting, or for an item with no control, the close always goes ahead. Otherwise the tab's
 * TabContent can refuse through canClose, and is closed itself when it agrees. After an allowed
 * close, a deferred task opens the home page when only one item is left, hides the tab bar when
 * two are left, and gives focus to the active tab's browser.
 */
package app.ui;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;

final class TabFolderListener implements CTabFolder2Listener {

    /**
     * Parent main window.
     */
    private MainWindow owner;

    /**
     * Constructs and initializes the listener.
     *
     * @param owner main window we are handling tabs for
     */
    TabFolderListener(MainWindow owner) {
        this.owner = owner;
    }

    @Override
    public void maximize(CTabFolderEvent event) {
    }

    @Override
    public void minimize(CTabFolderEvent event) {
    }

    @Override
    public void showList(CTabFolderEvent event) {
    }

    @Override
    public void restore(CTabFolderEvent event) {
    }

    @Override
    public void close(CTabFolderEvent event) {
        boolean canClose;

        CTabItem item = (CTabItem) event.item;

        // During shutdown confirmQuit closes the contents itself, so they are not asked again
        // here.
        if (owner.quitting || item.getControl() == null) {
            canClose = true;
        } else {
            // Any item with a control is expected to carry a TabContent under its class name,
            // because canClose is called on it without a null check.
            TabContent content = (TabContent) item.getData(TabContent.class.getName());
            if (!content.canClose()) {
                canClose = false;
            } else {
                content.close();
                canClose = true;
            }
        }

        // With doit false the tab stays open and the follow-up below is skipped.
        event.doit = canClose;
        if (!canClose) {
            return;
        }

        // Deferred so the counts below are taken after the closed item is gone.
        owner.shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // With [A, New], closing A leaves 1 item, so the home page opens; with [A, B,
                // New], closing B leaves 2, so the tab bar is hidden.
                if (owner.tabFolder.getItemCount() == 1) {
                    BrowserManager.getInstance().openHome();
                } else if (owner.tabFolder.getItemCount() == 2) {
                    owner.setTabBarVisible(false);
                }

                TabContent content = BrowserManager.getInstance().getActiveTab();
                if (content != null) {
                    Browser browser = content.getBrowser();
                    // The active tab's browser gets focus only if it has not been disposed.
                    if (!browser.isDisposed()) {
                        browser.forceFocus();
                    }
                }
            }
        });
    }
}
