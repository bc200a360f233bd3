package com.syvifen.builder.api.crawler;

import app.ui.BrowserManager;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

final class CrawlerApiClosure11 implements Callable<Boolean> {
    final CrawlerApi api;
    private final String message;
    private final String title;

    CrawlerApiClosure11(CrawlerApi api, String message, String title) {
        this.api = api;
        this.message = message;
        this.title = title;
    }

    @Override
    public Boolean call() {
        final Shell shell = new Shell();
        final MessageBox mb = new MessageBox(shell, 33);
        mb.setText(title);
        mb.setMessage(message);
        mb.open();
        shell.dispose();
        final ListenableFuture<String> chosenPath = (ListenableFuture<String>)BrowserManager.runOnUiThread((Callable)new Callable<String>() {
          @Override
          public String call() {
            final FileDialog df = new FileDialog(api.activeBrowser().getShell(), 8192);
            df.setOverwrite(true);
            df.setFilterExtensions(new String[] { "*.json" });
            final String path = df.open();
            return path;
          }
        });
        Futures.transform((ListenableFuture)chosenPath, (Function)new ExportResultsFunction(this), MoreExecutors.directExecutor());
        return true;
    }
}
