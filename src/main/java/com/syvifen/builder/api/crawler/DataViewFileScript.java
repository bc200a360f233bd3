/*
 * Sets two globals in the active browser's page: dataViewGz, a File for the pages file's absolute
 * path or null, and dataViewHash, the Base64 digest or null. The path goes through the JSON codec
 * so that quotes and backslashes stay valid in the script. Calling digest() finishes the
 * MessageDigest and resets it, so a second call reports a different value.
 */
package com.syvifen.builder.api.crawler;

import app.ui.BrowserManager;

import com.google.common.io.BaseEncoding;

import java.util.concurrent.Callable;

final class DataViewFileScript implements Callable<Boolean> {
    private CrawlerApi api;

    DataViewFileScript(CrawlerApi api) {
        this.api = api;
    }

    @Override
    public final Boolean call() {
        StringBuilder script = new StringBuilder();
        byte[] digest = api.digest == null ? null : api.digest.digest();

        script.append("window.dataViewGz=" + (api.pagesFile == null ? "null;" : "new File(" + BrowserManager.getJsonCodec().toJson(api.pagesFile.getAbsolutePath()) + ");"));
        script.append("window.dataViewHash=" + (api.digest == null ? "null" : "'" + BaseEncoding.base64().encode(digest) + "';"));
        api.activeBrowser().evaluate(script.toString(), true);
        return true;
    }
}
