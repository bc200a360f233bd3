/*
 * Closes the application. It registers a dispose hook that stops SwtUI, then disposes the display,
 * and the finally block stops SwtUI again even if disposing throws.
 */
package app.ui;

import com.syvifen.builder.bootstrap.ui.SwtUI;

final class ShutdownTask implements Runnable {

    private BrowserManager manager;

    ShutdownTask(BrowserManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            this.manager.display.disposeExec(new Runnable() {
                @Override
                public final void run() {
                    SwtUI.getInstance().stop();
                }
            });
            this.manager.display.dispose();
        } finally {
            SwtUI.getInstance().stop();
        }
    }
}
