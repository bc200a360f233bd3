package api;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

/**
 * Cancels top-level navigation away from the current page. Blank pages, in-page anchors and
 * navigation inside frames are let through.
 */
final class NavigationGuard implements LocationListener {
    @Override
	public final void changed(final LocationEvent event) { }

    @Override
	public final void changing(final LocationEvent event) {
        if (event.location.equals("about:blank") ||
            event.location.startsWith("#"))      {
            return;
        }

        // Frame navigations arrive with top set to false and are allowed, so only the main
        // document's navigation is cancelled.
        if (event.top) {
            event.doit = false;
        }
    }
}
