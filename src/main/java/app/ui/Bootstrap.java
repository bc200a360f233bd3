package app.ui;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts, once, the download of the script that views inject into pages.
 */
final class Bootstrap {
    private static final AtomicBoolean started = new AtomicBoolean();

    private Bootstrap() {
    }

    static void init() {
        if (started.compareAndSet(false, true)) {
            BrowserJsLoader.loadInBackground();
        }
    }
}
