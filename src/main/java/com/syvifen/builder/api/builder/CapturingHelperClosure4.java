package com.syvifen.builder.api.builder;

final class CapturingHelperClosure4 implements Runnable {

    private CapturingHelper helper;

    CapturingHelperClosure4(CapturingHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.api.getBrowser().stop();
    }

}
