/*
 * Progress listener for a view's browser that shows a preview of another browser's page through a
 * two-step load. When a blank page finishes loading, it allows scripts, tells the page its preview
 * window id, and posts the source page's URL with the view's form data into that window, bypassing
 * cache and history. When any other page finishes loading, it surfaces lazy images unless debug is
 * set and schedules a refresh one second later.
 */
package app.ui;

import api.ScriptInjector;
import com.syvifen.builder.api.builder.LazyImages;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;

    final class PreviewLoadListener implements ProgressListener {
        private BaseView.PreviewLoader owner;

        private final boolean debug;

        PreviewLoadListener(BaseView.PreviewLoader loader, boolean debug) {
            owner = loader;
            this.debug = debug;
        }

        @Override public final void changed(ProgressEvent event) { }

        @Override public final void completed(ProgressEvent event) {
            // a blank page means the preview page itself still has to be loaded
            if ("about:blank".equals(owner.view.browser.getUrl())) {
                int outerWindowId;
                // The outer window id identifies the target both for the script flag and for the
                // post below.
                ScriptInjector.setJavascriptAllowed(owner.view.browser, outerWindowId = ScriptInjector.getOuterWindowId(owner.view.browser), debug);
                // StringBuilder writes a null value as the text null, so an id of 42 gives
                // window.previewWindowId=42, and a view with no preview frame gives
                // window.previewWindowId=null.
                String javascript = new StringBuilder("window.previewWindowId=").append(owner.view.previewFrame != null ? Integer.valueOf(outerWindowId) : null).toString();
                ScriptInjector.execute(owner.view.getBrowser(), javascript);
                String previewUrl = owner.view.previewBrowser.getUrl();
                // A blank source page has nothing to post, so the preview is closed instead.
                if (previewUrl.equals("about:blank")) {
                    BaseView.LOG.warn("Cannot preview about:blank");
                    owner.view.closePreview();
                    return;
                }
                // The two load flags are combined with a bitwise or, so the post skips both the
                // cache and the session history.
                BaseView.postPreview(outerWindowId, previewUrl, owner.view.postData(), "application/x-www-form-urlencoded", LoadFlags.LOAD_FLAGS_BYPASS_CACHE.flags | LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.flags);
            } else {
                if (!debug) {
                    // surface lazily loaded images so they show in the preview
                    LazyImages.surfaceLazyImages(owner.view.browser);
                }
                // refresh the preview once more after a second
                BrowserManager.getScheduler().schedule(new Runnable() {
                    public final void run() {
                        // Runs on the manager's scheduler one second after each non-blank load
                        // completes.
                        owner.refresh();
                    }
                }, 1L, TimeUnit.SECONDS);
            }
        }
    }
