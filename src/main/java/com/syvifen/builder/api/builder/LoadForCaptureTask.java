/*
 * Starts loading a page for capture, choosing the path from the builder's mode. Crawler and
 * extractor modes load the URL directly, while a connector whose results page needs JavaScript off
 * reloads through the runner. Every branch marks the helper captured.
 */
package com.syvifen.builder.api.builder;

import publish.PublishRequestBuilder;

final class LoadForCaptureTask implements Runnable {

    final CapturingHelper helper;

    private final String url;

    LoadForCaptureTask(CapturingHelper helper, String url) {
        this.helper = helper;
        this.url = url;
    }

    @Override
    public final void run() {
        // Multi-request configurations are form-filling mode, and only then is the browser left
        // enabled.
        final boolean formFillingMode = helper.api.getUncompiledConfiguration() != null
                && helper.api.getUncompiledConfiguration().getMultiRequest() != null;
        helper.api.getBuilderTab().setMultiRequestMode(formFillingMode);
        helper.api.getBrowser().setEnabled(formFillingMode);
        if (helper.api.isCrawlerMode() || helper.api.isExtractorMode()) {
            // Login is required only in extractor mode; loadUrl then receives false as its second
            // flag.
            final boolean loginRequired = PublishRequestBuilder.requiresLogin(helper.api.getUncompiledConfiguration())
                    && helper.api.isExtractorMode();
            helper.api.getBrowserHelper().loadUrl(url, !loginRequired);
            CapturingHelper.markCaptured(helper);
        } else if (helper.api.isConnectorMode() && helper.api.isJavascriptDisabledForResultsPage()
                && helper.api.isJavascriptDisabledForResultsPage() != helper.api.isJavascriptDisabled()) {
            // Reached only when results-page JavaScript is disabled while isJavascriptDisabled is
            // false; the tab is locked and a null URL is loaded through the runner.
            helper.api.runAsync(new Runnable() {

                @Override
                public final void run() {
                    helper.api.getBuilderTab().setEditable(false);
                    helper.api.getBrowserHelper().loadUrl(null, false);
                    CapturingHelper.markCaptured(helper);
                }
            });
        } else {
            // Only this branch schedules a capture; the others just mark the page captured after
            // loading.
            CapturingHelper.markCaptured(helper);
            helper.scheduleCapture();
        }
    }
}
