/*
 * Runnable that puts a favicon on a suggestion table row. It builds a new Image from the data and
 * disposes it when the row is disposed, so each row owns its image.
 */
package app.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.TableItem;

    final class FaviconApplier implements Runnable {
        private final TableItem item;
        private final ImageData data;

        FaviconApplier(FaviconCallback callback, TableItem item, ImageData data) {
            this.item = item;
            this.data = data;
        }

        @Override public final void run() {
            // The row may already be gone when this runs, for example after the table was cleared
            // for a new query.
            if (!item.isDisposed()) {
                Image image = new Image(null, data);
                item.setImage(image);
                item.addListener(SWT.Dispose, e -> image.dispose());
            }
        }
    }
