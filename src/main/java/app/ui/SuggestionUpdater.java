/*
 * Runnable that may be run on any thread and only queues a SuggestionPopulator on the default
 * display's UI thread, passing itself so the populator can reach the owning Suggestions and its
 * address bar.
 */
package app.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

    final class SuggestionUpdater implements Runnable {
        final BrowserTab.Suggestions owner;
        private final Shell shell;
        private final Table table;

        SuggestionUpdater(BrowserTab.Suggestions suggestions, Shell shell, Table table) {
            owner = suggestions;
            this.shell = shell;
            this.table = table;
        }

        @Override public final void run() {
            Display.getDefault().asyncExec(new SuggestionPopulator(this, shell, table));
        }
    }
