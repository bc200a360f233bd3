/*
 * Checks where the control browser landed during startup. Under the manager's monitor, and unless
 * a failure was already reported, any location other than the expected control page reports a
 * contact failure. The expected page schedules DelayedSetup two seconds later.
 */
package app.ui;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

final class LocationHandler implements LocationListener {

    StartupTask task;

    LocationHandler(StartupTask task) {
        super();
        this.task = task;
    }

    public final void changing(LocationEvent event) {
    }

    public final void changed(LocationEvent event) {
        synchronized (task.manager) {
            if (task.manager.contactFailed) {
                return;
            }
            if (!event.location.equals(BrowserManager.controlPageUrl(task.manager))) {
                BrowserManager.reportContactFailure(task.manager);
            } else {
                task.manager.display.timerExec(2000, new DelayedSetup(this));
            }
        }
    }
}
