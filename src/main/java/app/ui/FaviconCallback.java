/*
 * Future callback that, when a suggestion's favicon arrives, passes it to the UI thread to set on
 * its table row.
 */
package app.ui;

import com.google.common.util.concurrent.FutureCallback;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.TableItem;

    final class FaviconCallback implements FutureCallback<ImageData> {
        private final TableItem item;

        FaviconCallback(SuggestionPopulator populator, TableItem item) {
            this.item = item;
        }

        /**
         * A failed fetch is ignored, so the row keeps its placeholder.
         */
        @Override public final void onFailure(Throwable error) { }

        @Override public final void onSuccess(ImageData data) {
            // This runs on whichever thread completed the future; FaviconApplier checks disposal
            // again on the UI thread because the row can go away in between.
            if (!item.isDisposed()) {
                item.getDisplay().asyncExec(new FaviconApplier(this, item, data));
            }
        }
    }
