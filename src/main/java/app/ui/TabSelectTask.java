package app.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;

final class TabSelectTask implements Runnable {

    /**
     * Parent main window.
     */
    private MainWindow owner;

    /**
     * Tab to be selected.
     */
    private final CTabItem tab;

    /**
     * Content of the tab.
     */
    private final TabContent content;

    /**
     * Constructor.
     *
     * @param owner   main window we are handling tab selection for
     * @param tab     tab to be selected
     * @param content content of the tab
     */
    TabSelectTask(MainWindow owner, CTabItem tab, TabContent content) {
        this.owner = owner;
        this.tab = tab;
        this.content = content;
    }

    @Override
    public void run() {
        // The tab may have been closed before this task ran.
        if (tab.isDisposed()) {
            return;
        }

        owner.tabFolder.setSelection(tab);

        Event event = new Event();
        event.item = tab;
        // setSelection sends no selection event, so one is raised by hand so the folder's
        // listeners, such as the "New" tab handling, still run.
        owner.tabFolder.notifyListeners(SWT.Selection, event);

        // Only BaseView content is told it was selected.
        if (content instanceof BaseView) {
            content.onSelected();
        }
    }
}
