/*
 * Shows a blocking error box saying the crawl is too large to upload, then asks on the UI thread
 * for a .json save path. ExportJsonFunction receives that path on BrowserManager's scheduler and
 * writes the decompressed pages file there.
 */
package com.syvifen.builder.api.crawler;

import app.ui.BrowserManager;

import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

final class CrawlTooLargeDialog implements Runnable {
    CrawlerApi api;

    CrawlTooLargeDialog(CrawlerApi api) {
        this.api = api;
    }

    @Override
    public final void run() {
        // MessageBox.open blocks until the box is dismissed, so the save dialog only appears
        // afterward.
        MessageBox box = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
        box.setText("Crawl too large to upload");
        box.setMessage("This crawl is too big to upload to Acme Data currently.\n\nYou can save the JSON to your desktop and contact us at support.acmedata.example if you need help.");
        box.open();
        Futures.transform(BrowserManager.runOnUiThread(new Callable<String>() {
            @Override
            public final String call() {
                FileDialog dialog = new FileDialog(api.activeBrowser().getShell(), SWT.SAVE);
                dialog.setOverwrite(true);
                dialog.setFilterExtensions(new String[]{"*.json"});
                // Returns null when the user cancels, and ExportJsonFunction treats that as
                // nothing to export.
                return dialog.open();
            }
        }), new ExportJsonFunction(this), BrowserManager.getScheduler());
    }
}
