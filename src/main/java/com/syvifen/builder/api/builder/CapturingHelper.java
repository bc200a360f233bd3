/*
 * Captures the page shown in the builder browser after a delay and hands it to extraction. Loaders
 * call markCaptured, then scheduleCapture disables the browser and, after one or five seconds,
 * checks the captured flag, stops loading and serializes the DOM on the UI thread into rawPage. A
 * callback on the scheduler then refreshes extraction, highlighting and the table, re-enables the
 * browser and sends the page to the wizard view. The small tasks in this package read its api and
 * initialUrl fields directly.
 */
package com.syvifen.builder.api.builder;

import app.scraper.LazyImageAttributes;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.builder.data.RawPage;

import dom.DomLoader;

import api.ScriptInjector;

import java.beans.ConstructorProperties;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.ui.BrowserManager;
import app.ui.ViewType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class CapturingHelper {

    private static final Logger log = LoggerFactory.getLogger(CapturingHelper.class);

    final BuilderApi api;

    /**
     * Pending delayed capture; set by scheduleCapture and cleared when it fires or by
     * cancelScheduled.
     */
    private ScheduledFuture<?> captureTask;

    /**
     * Gate checked when the delayed task fires and again in onSuccess; within this class only
     * markCaptured writes it, always to true.
     */
    boolean captured;

    /**
     * URL recorded as the page URL for API and prerendered captures; ReloadInitialUrlTask loads it
     * again.
     */
    String initialUrl;

    /**
     * Last captured page; null until a capture first completes.
     */
    RawPage rawPage;

    final void cancelScheduled() {
        if (captureTask != null) {
            // Cancels with interruption, then drops the reference so a second call does nothing.
            captureTask.cancel(true);
            captureTask = null;
        }
    }

    final void scheduleCapture() {
        // Browser input stays disabled until onSuccess or onFailure re-enables it.
        api.getBrowserHelper().setBrowserEnabled(false);
        captureTask = BrowserManager.getScheduler().schedule(new Runnable() {

            @Override
            public final void run() {
                captureTask = null;
                // If no loader has marked the page captured yet, this run ends without capturing.
                if (!captured) {
                    return;
                }
                api.runAsync(new StopLoadingTask(CapturingHelper.this));
                api.getBuilderTab().getCapturePanel().setActive(true);
                // Hands the lazy-source attribute names, serialized to JSON, to the page script
                // before the DOM is read.
                api.evaluateInBrowser(api.scriptFunctionName("window.syvifen_setLazyImageAttributes("
                        + BrowserManager.getJsonCodec().toJson(LazyImageAttributes.lazySrcAttributes) + ");"));
                if (api.isJavascriptDisabled()) {
                    LazyImages.surfaceLazyImages(api.getBrowser());
                }
                // Serialization runs on the UI thread; the callback below runs on the scheduler
                // once that future completes.
                Futures.addCallback(BrowserManager.runOnUiThread(new Callable<Boolean>() {

                    private Boolean capture() {
                        try {
                            api.evaluateInBrowser(api.scriptFunctionName("syvifen_captureOn") + "(\""
                                    + api.getUncompiledConfiguration().getMappingMode() + "\")");
                            // Reads the document element's XHTML through the page script, with a
                            // matching script block stripped from the string.
                            String html = (String) ScriptInjector
                                    .evaluate(
                                            api.getBrowser(),
                                            "(function() {return "
                                                    + api.scriptFunctionName("syvifen_outerXHTML")
                                                    + "(document.documentElement).replace(/<script>.*?<\\/script>/, '');"
                                                    + "})();");
                            // API and prerendered modes use the stored initialUrl instead of the
                            // tab's current URL.
                            String url = api.isApi() || api.isPrerendered() ? initialUrl
                                    : api.getBuilderTab().getCurrentUrl();
                            Document document = DomLoader.parse(html,
                                    api.getUncompiledConfiguration().isJavascriptDisabled());
                            rawPage = new RawPage(url, html, document);
                            api.getHighlightingHelper().updateHighlighting();
                            return true;
                        } catch (Exception e) {
                            log.error("ERROR", e);
                            throw e;
                        }
                    }

                    @Override
                    public final Boolean call() {
                        return capture();
                    }
                }), new FutureCallback<Object>() {

                    @Override
                    public final void onSuccess(Object result) {

                        if (!captured) {
                            return;
                        }

                        try {
                            try {
                                api.updateExtraction();
                                api.showCurrentResults();
                                api.getHighlightingHelper().setLocked(false);
                                api.getHighlightingHelper().updateHighlighting();
                                api.getTableHelper().reset();
                                api.injectIntoTable();
                            } catch (Throwable e) {
                                log.error("ERROR", e);
                            }
                        } finally {
                            try {
                                api.getBrowserHelper().setBrowserEnabled(true);
                            } catch (Throwable e) {
                                log.error("ERROR", e);
                            } finally {
                                // Runs even if re-enabling fails, sending the captured url and
                                // xhtml to the wizard view as an initCapture message.
                                ImmutableMap<String, String> data = ImmutableMap.of("url", rawPage.getUrl().toString(),
                                        "xhtml", rawPage.getContent());
                                api.message(ViewType.WIZARD, new Message("initCapture", data));
                            }
                        }
                    }

                    @Override
                    public final void onFailure(Throwable e) {
                        log.error("ERROR", e);
                        api.getBrowserHelper().setBrowserEnabled(true);
                    }

                }, BrowserManager.getScheduler());
            }

        }, api.isJavascriptDisabled() || api.isPrerendered() ? 1 : 5, TimeUnit.SECONDS);
    }

    /**
     * Lets bean tools map the single argument to the api property.
     */
    @ConstructorProperties({ "api" })
    public CapturingHelper(BuilderApi api) {
        this.api = api;
    }

    public RawPage getRawPage() {
        return rawPage;
    }

    // Sets the capture flag through the API's task runner.
    static void markCaptured(CapturingHelper helper) {
        // The flag is written when the runner executes this task, not when markCaptured returns.
        helper.api.runAsync(new Runnable() {

            @Override
            public final void run() {
                helper.captured = true;
            }
        });
    }

}
