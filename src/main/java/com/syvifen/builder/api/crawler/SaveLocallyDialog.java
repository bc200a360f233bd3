package com.syvifen.builder.api.crawler;

import app.ui.BrowserManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an error box with the given title and message, then asks on the UI thread for a .json file
 * to save to; the chosen path, null if the dialog is cancelled, goes to ExportResultsFunction.
 * call returns true as soon as the file dialog has been scheduled, without waiting for the export.
 */
final class SaveLocallyDialog implements Callable<Boolean> {
    final CrawlerApi api;
    private final String message;
    private final String title;

    SaveLocallyDialog(CrawlerApi api, String message, String title) {
        this.api = api;
        this.message = message;
        this.title = title;
    }

    @Override
    public Boolean call() {
        // The box gets a throwaway shell of its own, disposed once box.open returns after the user
        // dismisses it.
        final Shell shell = new Shell();
        final MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText(title);
        box.setMessage(message);
        box.open();
        shell.dispose();
        final ListenableFuture<String> chosenPath = BrowserManager.runOnUiThread(new Callable<String>() {
          @Override
          public String call() {
            final FileDialog dialog = new FileDialog(api.activeBrowser().getShell(), SWT.SAVE);
            dialog.setOverwrite(true);
            dialog.setFilterExtensions(new String[] { "*.json" });
            return dialog.open();
          }
        });
        // directExecutor runs the export on whichever thread completes the path future.
        Futures.transform(chosenPath, new ExportResultsFunction(this), MoreExecutors.directExecutor());
        return true;
    }
}
