/*
 * Runs on a background thread and, in an endless loop, takes events from SwtUI's queue and opens
 * each event's text as a URL on the UI thread. An event with null text only restarts the wait, and
 * exceptions are logged without ending the loop.
 */
package app.ui;

import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Event;

final class EventPump implements Runnable {

    private BrowserManager manager;

    EventPump(BrowserManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                Event event;
                while ((event = SwtUI.getInstance().getEventsQueue().poll(Long.MAX_VALUE, TimeUnit.DAYS)).text != null) {
                    final String url = event.text;
                    BrowserManager.runOnUiThread(() -> manager.openUrl(url));
                }
            } catch (Exception e) {
                BrowserManager.log.warn("Exception", e);
            }
        }
    }
}
