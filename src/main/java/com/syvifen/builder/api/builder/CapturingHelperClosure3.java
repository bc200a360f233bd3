package com.syvifen.builder.api.builder;

final class CapturingHelperClosure3 implements Runnable {

    private CapturingHelper helper;

    CapturingHelperClosure3(CapturingHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.api.getBrowserHelper().loadUrl(helper.initialUrl, false);
    }

}
