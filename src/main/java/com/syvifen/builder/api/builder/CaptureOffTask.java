/*
 * Calls the page script function that scriptFunctionName resolves for syvifen_captureOff, with no
 * arguments, in the helper's browser.
 */
package com.syvifen.builder.api.builder;

final class CaptureOffTask implements Runnable {

    private CapturingHelper helper;

    CaptureOffTask(CapturingHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.api.evaluateInBrowser(helper.api.scriptFunctionName("syvifen_captureOff") + "()");
    }

}
