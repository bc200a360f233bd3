/*
 * Location listener that restarts favicon loading each time the browser has moved to a new
 * location; changing events are ignored.
 */
package app.ui;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

    final class FaviconLocationListener implements LocationListener {
        private FaviconCache owner;

        FaviconLocationListener(FaviconCache cache) {
            owner = cache;
        }

        @Override public final void changed(LocationEvent event) {
            // The location may be null or not http or https, which loadFor treats as having no
            // favicon.
            owner.loadFor(event.location);
        }

        @Override public final void changing(LocationEvent event) { }
    }
