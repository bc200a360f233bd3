/*
 * Builds the address-bar suggestion popup on the UI thread. It reads the current input, adds a
 * "Search Google" row first, then one row per matching suggestion with its favicon, and sizes the
 * popup shell under the input area before showing it. Cached favicons are applied at once; other
 * rows show a placeholder until FaviconCallback applies the fetched image. Finally it calls
 * setPending with null on the owning Suggestions.
 */
package app.ui;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.swt.data.BarItem;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

    final class SuggestionPopulator implements Runnable {
        private SuggestionUpdater owner;

        private final Shell shell;
        private final Table table;

        SuggestionPopulator(SuggestionUpdater updater, Shell shell, Table table) {
            owner = updater;
            this.shell = shell;
            this.table = table;
        }

        @Override public final void run() {
            // Stops if the input is gone or has lost focus, so no popup appears after the user has
            // moved on.
            if (owner.owner.addressBar.input.isDisposed() || !owner.owner.addressBar.input.isFocusControl()) {
                return;
            }
            String query = owner.owner.addressBar.input.getText().trim();
            // Input that is only whitespace hides the popup without touching the table.
            if (query.isEmpty()) {
                shell.setVisible(false);
                return;
            }

            // A null result still gets the search row below, but the shell is then neither resized
            // nor shown.
            List<BarItem> suggestions = BrowserTab.findSuggestions(query);

            table.removeAll();

            // add the "Search Google" suggestion at the start
            TableItem google;
            (google = new TableItem(table, 2)).setFont(BrowserManager.getFont(8, SWT.ITALIC));
            BarItem googleBarItem;
            (googleBarItem = new BarItem()).setHref(BrowserTab.googleSearchUrl(query));
            // The search row carries a BarItem with an href just like the suggestion rows, so
            // every row holds the same kind of data.
            google.setData(googleBarItem);
            google.setImage(BrowserTab.googleIcon());
            google.setText("Search Google for " + query);

            if (suggestions != null) {
                for (int i = 0; i < suggestions.size(); i++) {
                    BarItem suggestion;
                    TableItem item;
                    (item = new TableItem(table, 0)).setFont(BrowserManager.getFont(8));
                    item.setData(suggestion = suggestions.get(i));
                    // use a cached favicon if there is one, otherwise show the placeholder until it is fetched
                    ImageData data;
                    if ((data = FaviconCache.getCachedImage(suggestion.getHref())) != null) {
                        // This already runs on the UI thread, so the applier is run directly
                        // instead of being queued.
                        new FaviconApplier(null, item, data).run();
                    } else {
                        item.setImage(BrowserTab.placeholderImage());
                        // The direct executor runs the callback on whatever thread completes the
                        // future; FaviconCallback then moves the work to the UI thread.
                        Futures.addCallback(FaviconCache.fetchImage(suggestion.getHref()), new FaviconCallback(this, item), MoreExecutors.directExecutor());
                    }
                    // A suggestion without a title is shown by its href.
                    item.setText(suggestion.getTitle() == null ? suggestion.getHref() : suggestion.getTitle());
                }

                // Converts the input area's bounds from the container's coordinates to display
                // coordinates; for example an area at (10, 5) sized 300 by 24 in a container whose
                // origin is at (100, 200) gives x 110, y 205, so the shell starts at y 229.
                Rectangle rectangle = owner.owner.addressBar.input.getDisplay().map(owner.owner.addressBar.container, null, owner.owner.addressBar.inputArea.getBounds());
                shell.setBounds(rectangle.x, rectangle.y + rectangle.height, rectangle.width, 200);
                table.pack();
                int height = table.getBounds().height;
                // The final shell is as wide as the input area and as tall as the packed table.
                shell.setBounds(rectangle.x, rectangle.y + rectangle.height, rectangle.width, height);
                shell.setVisible(true);
            }

            BrowserTab.Suggestions.setPending(owner.owner, null);
        }
    }
