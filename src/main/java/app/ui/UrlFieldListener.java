/*
 * Makes pressing Enter in a tab's address field schedule a UrlApplyTask on BrowserManager's
 * scheduler 50 ms later. While pending holds a handle, further presses schedule nothing;
 * setPending is the other way pending can change, and a new task can be scheduled only once it is
 * null again.
 */
package app.ui;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Navigates the tab to what the user entered in its address bar.
 */
final class UrlFieldListener implements Listener {
    final BrowserTab tab;
    private ScheduledFuture<?> pending;

    UrlFieldListener(BrowserTab tab) {
        this.tab = tab;
        tab.urlField.addListener(SWT.DefaultSelection, this);
    }

    @Override
    public void handleEvent(Event event) {
        if (pending == null) {
            pending = BrowserManager.getScheduler().schedule(new UrlApplyTask(this), 50, TimeUnit.MILLISECONDS);
        }
    }

    static void setPending(UrlFieldListener listener, ScheduledFuture<?> pending) {
        listener.pending = pending;
    }
}
