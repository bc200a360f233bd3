/*
 * Reloads the helper's initialUrl in the browser, passing false as loadUrl's second flag.
 */
package com.syvifen.builder.api.builder;

final class ReloadInitialUrlTask implements Runnable {

    private CapturingHelper helper;

    ReloadInitialUrlTask(CapturingHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.api.getBrowserHelper().loadUrl(helper.initialUrl, false);
    }

}
