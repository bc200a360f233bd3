/*
 * Restarts injection each time the top-level page location changes.
 */
package api;

import java.util.concurrent.TimeUnit;

import app.ui.BrowserManager;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

final class ScriptLocationListener implements LocationListener {
	ScriptInjector injector;
	ScriptLocationListener(ScriptInjector injector){ 
		this.injector = injector;
	}

	@Override
	public void changing(LocationEvent event) {
	}

    @Override
    public void changed(LocationEvent event) {
        // Frame navigations are ignored; only the top document resets injection state.
        if (!event.top)
            return;

        ScriptInjector.setInjected(injector, false);

        if (injector.retryTask != null) {
            injector.retryTask.cancel(true);
        }

        // Replace any pending retry with a fresh one. It first runs after 500 ms, then every 100
        // ms until InjectRetryTask cancels it.
        injector.retryTask = BrowserManager.getScheduler().scheduleWithFixedDelay(new InjectRetryTask(this), 500, 100, TimeUnit.MILLISECONDS);
    }
}
