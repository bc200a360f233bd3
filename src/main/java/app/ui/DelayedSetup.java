/*
 * Finishes startup on the display thread once the control page has loaded. It installs
 * display-wide filters that block Tab traversal and send every key press to
 * BrowserManager.handleKey, runs the observe script (and the debug script in debug mode) in the
 * control browser, then creates and opens the main window. The EventPump thread is started before
 * the shell is shown.
 */
package app.ui;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class DelayedSetup implements Runnable {

    private LocationHandler handler;

    DelayedSetup(LocationHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    @SneakyThrows
    public final void run() {
        // block tab traversal unless the active shell allows it
        handler.task.manager.display.addFilter(SWT.Traverse, new Listener() {
            public final void handleEvent(Event e) {
                // Tab traversal is cancelled unless the active shell carries ALLOW_TRAVERSE data;
                // with no active shell it is always cancelled.
                if ((Display.getDefault().getActiveShell() == null || Display.getDefault().getActiveShell().getData("ALLOW_TRAVERSE") == null) && (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)) {
                    e.doit = false;
                }
            }
        });
        // route key presses to the manager
        handler.task.manager.display.addFilter(SWT.KeyDown, new Listener() {
            @Override
            public final void handleEvent(Event event) {
                handler.task.manager.handleKey(event);
            }
        });
        String observeScript = Resources.toString(getClass().getResource("/observe.js"), Charsets.UTF_8);
        handler.task.manager.controlBrowser.evaluate(observeScript, true);

        if (BrowserManager.isDebug()) {
            String debugScript = Resources.toString(getClass().getResource("/debug.js"), Charsets.UTF_8);
            handler.task.manager.controlBrowser.evaluate(debugScript, true);
        }

        // Assigning tabs here is what turns later reportContactFailure calls into no-ops, so the
        // ten-second startup timer cannot shut down an application that has already started.
        handler.task.manager.tabs = new MainWindow();
        handler.task.manager.tabs.open(handler.task.manager.defaultUrl);
        Thread pump = new Thread(new EventPump(handler.task.manager), "OpenDoc");
        // As a daemon, the pump thread does not keep the JVM running after the UI exits.
        pump.setDaemon(true);
        pump.start();
        handler.task.manager.tabs.shell.open();
    }
}
