/*
 * Starts the control browser and arms the startup checks. user.home is pointed at the user storage
 * directory only while the browser is created, and is restored even if creation fails. A
 * ten-second timer reports failure if the main window is not up by then. The location listener is
 * added before navigation so the first page change is not missed.
 */
package app.ui;

import com.syvifen.builder.bootstrap.utils.FileUtils;

public final class StartupTask implements Runnable {

    final BrowserManager manager;

    public StartupTask(BrowserManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void run() {
        String userHome = System.getProperty("user.home");

        try {
            System.setProperty("user.home", FileUtils.getUserStorageDirectory().getAbsolutePath());
            BrowserManager.createControlBrowser(this.manager);
        } finally {
            System.setProperty("user.home", userHome);
        }
        this.manager.display.timerExec(10000, new Runnable() {
            @Override
            public final void run() {
                BrowserManager.reportContactFailure(manager);
            }
        });
        this.manager.controlBrowser.addLocationListener(new LocationHandler(this));
        this.manager.controlBrowser.setUrl(BrowserManager.controlPageUrl(this.manager));
    }
}
