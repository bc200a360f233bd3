/*
 * Exposes operations on one browser tab to scripts. History, bookmark and post-data reads run
 * through BrowserManager.runOnUiThread and return futures. focus and close are posted to the SWT
 * display without waiting. write chains a save-file dialog to ContentFileWriter.
 */
package com.syvifen.builder.api.browser;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.concurrent.Callable;

import app.json.JsonCodec;
import app.ui.BrowserManager;
import app.ui.BrowserTab;

import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOApi {
    final static Logger logger = LoggerFactory.getLogger(IOApi.class);

    final BrowserTab browserTab;

    public ListenableFuture<Map<String, Object>> getHistory(final Map<String, Object> options) {
        return BrowserManager.runOnUiThread(new HistoryQuery(this, options));
    }

    public ListenableFuture<Map<String, Object>> getBookmarks(final Map<String, Object> options) {
        return BrowserManager.runOnUiThread(new BookmarksQuery(this, options));
    }

    public void focus() {
        Display.getDefault().asyncExec(new Runnable() {
            
            @Override
            public void run() {
                // The tab may have been disposed between the call and this run, so selection
                // happens only while its item still exists.
                if (!browserTab.getTabItem().isDisposed()) {
                    browserTab.getTabFolder().setSelection(browserTab.getTabItem());
                }
            }
        });
    }
    
    public void close() {
        Display.getDefault().asyncExec(new Runnable() {
            
            @Override
            public void run() {
                // Checking isClosed first means repeated close() calls queued before the first one
                // runs do not close the tab twice.
                if (!browserTab.isClosed()) {
                    browserTab.close();
                }
            }
        });
    }
    
    public ListenableFuture<String> getPostData() {
        return BrowserManager.runOnUiThread(new Callable<String>() {
            
            @Override
            public String call() {
                return browserTab.getPostData();
            }
        });
    }

    public void openDialog(final String url, final Integer width, final Integer height) {
        // Unlike the other operations, this runs on the caller's thread without going through the
        // UI thread.
        browserTab.openDialog(url, width, height);
    }

    // asks the user for a target file, then writes the named window variable into it
    public ListenableFuture<Boolean> write(final String content, final String ext, final String callback) {
        // The dialog future resolves to the chosen path, and ContentFileWriter then runs on
        // BrowserManager's scheduler and posts its own script back to the UI thread.
        return Futures.transformAsync(BrowserManager.runOnUiThread(new SaveFileChooser(this, ext)),
                new ContentFileWriter(this, content, callback), BrowserManager.getScheduler());
    }

    @ConstructorProperties("browserTab")
    public IOApi(BrowserTab browserTab) {
        this.browserTab = browserTab;
    }

    /**
     * This returns BrowserManager's shared JSON codec, which ContentFileWriter uses to quote
     * script literals.
     */
    static JsonCodec codec(IOApi api) {
        return BrowserManager.getJsonCodec();
    }
}
