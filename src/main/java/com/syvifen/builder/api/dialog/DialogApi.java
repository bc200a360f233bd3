/*
 * Lets a dialog browser close its shell or post a message into its parent browser; each action is
 * queued to the SWT UI thread via asyncExec.
 */
package com.syvifen.builder.api.dialog;

import app.json.JsonCodec;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.eclipse.swt.browser.Browser;

@AllArgsConstructor
public class DialogApi {
    @Getter
    private final JsonCodec jsonUtils = new JsonCodec();
    @Getter
    private final Browser browser;
    private final Browser parentBrowser;

    public void close() {
        browser.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                browser.getShell().close();
            }
        });
    }

    public void message(Object message, String origin) {
        browser.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // JSON-encoding both values makes them script literals for the parent page's
                // postMessage(message, origin).
                parentBrowser.execute("postMessage(" + jsonUtils.toJson(message) + ", " + jsonUtils.toJson(origin) + ");");
            }
        });
    }
}
