/*
 * Pool task that loads one favicon key through the shared cache and removes the key from the
 * in-flight map afterwards.
 */
package app.ui;

import java.util.concurrent.Callable;

import org.eclipse.swt.graphics.ImageData;

    final class FaviconLookup implements Callable<ImageData> {
        private final String url;

        FaviconLookup(String url) {
            this.url = url;
        }

        @Override public final ImageData call() throws Exception {
            ImageData data;
            try {
                data = FaviconCache.cache.get(url);
            } finally {
                // Because this runs in finally, a failed load also clears the entry, so the next
                // fetchImage starts a fresh attempt instead of getting the failed future back.
                FaviconCache.pending.remove(url);
            }
            return data;
        }
    }
