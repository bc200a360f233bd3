/*
 * Dispose listener that calls detach on its FaviconCache when the watched widget is disposed,
 * removing the location listener and cancelling any pending fetch.
 */
package app.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

    final class FaviconDisposeListener implements DisposeListener {
        private FaviconCache owner;

        FaviconDisposeListener(FaviconCache cache) {
            owner = cache;
        }

        @Override public final void widgetDisposed(DisposeEvent disposeEvent) {
            owner.detach();
        }
    }
