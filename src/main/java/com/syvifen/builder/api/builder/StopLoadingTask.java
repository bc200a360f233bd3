/*
 * Stops the current page load in the helper's browser; scheduleCapture submits it through runAsync
 * before capturing.
 */
package com.syvifen.builder.api.builder;

final class StopLoadingTask implements Runnable {

    private CapturingHelper helper;

    StopLoadingTask(CapturingHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.api.getBrowser().stop();
    }

}
