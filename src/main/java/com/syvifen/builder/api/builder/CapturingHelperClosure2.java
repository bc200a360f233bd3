package com.syvifen.builder.api.builder;

final class CapturingHelperClosure2 implements Runnable {

    private CapturingHelper helper;

    CapturingHelperClosure2(CapturingHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.api.evaluateInBrowser(helper.api.scriptFunctionName("syvifen_captureOff") + "()");
    }

}
