package app.ui;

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
            if (!item.isDisposed()) {
                item.setImage(new Image(null, data));
            }
        }
    }
