/*
 * Pool task submitted by FaviconCache.loadFor. It works out the page's favicon key, waits for the
 * shared fetch, then on the UI thread replaces the tab icon and records the key. Failures,
 * including the interrupt from a newer page load, are logged on the UI thread after the tab's
 * non-placeholder image is disposed.
 */
package app.ui;

import com.google.common.base.Objects;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

    final class FaviconFetcher implements Runnable {
        final FaviconCache owner;

        private final String url;

        FaviconFetcher(FaviconCache cache, String url) {
            owner = cache;
            this.url = url;
        }

        @Override public final void run() {
            try {
                final String favicon;
                // Does nothing when the tab already records this key as its current favicon.
                if (Objects.equal(owner.currentUrl, favicon = FaviconCache.faviconUrl(url))) {
                    return;
                }
                // Blocks this pool thread until the shared lookup for the key completes.
                final ImageData data = FaviconCache.fetchImage(url).get();
                owner.browser.getDisplay().asyncExec(new Runnable() {
                    public final void run() {
                        // we need to detect a disposed tab
                        if (owner.tab.isDisposed()) {
                            return;
                        }
                        // remember which favicon the tab now shows
                        owner.currentUrl = favicon;
                        FaviconCache.disposeTabImage(owner);
                        // A fresh Image is made for each tab from the shared ImageData;
                        // disposeTabImage frees it on the next replacement.
                        owner.tab.setImage(new Image(null, data));
                    }
                });
            }
            catch (Exception e) {
                owner.browser.getDisplay().asyncExec(new Runnable() {
                    public final void run() {
                        FaviconCache.disposeTabImage(owner);
                        FaviconCache.log.warn("Cannot get favicon", e);
                    }
                });
            }
        }
    }
