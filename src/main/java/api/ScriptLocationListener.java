package api;

import java.util.concurrent.TimeUnit;

import app.ui.BrowserManager;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

final class ScriptLocationListener implements LocationListener {
	ScriptInjector owner;
	ScriptLocationListener(ScriptInjector inject){ 
		owner = inject;
	}

	@Override
	public void changing(LocationEvent event) {
	}

    @Override
    public void changed(LocationEvent event) {
        if (!event.top)
            return;

        ScriptInjector.setInjected(owner, false);

        if (owner.retryTask != null) {
            owner.retryTask.cancel(true);
        }

        owner.retryTask = BrowserManager.getScheduler().scheduleWithFixedDelay(new InjectRetryTask(this), 500, 100, TimeUnit.MILLISECONDS);
    }
}
