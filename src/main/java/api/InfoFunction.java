/*
 * Registers a browser function named __info that page scripts call to write their arguments, with
 * the page URL, to the log at info level.
 */
package api;

import java.util.Arrays;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes {@code __info(...)} to page scripts, which writes its arguments to the program's log.
 */
final class InfoFunction implements JsFunction {
    private static final Logger log = LoggerFactory.getLogger(InfoFunction.class);

    private BrowserFunction function;

    @Override
    public BrowserFunction register(final Browser browser) {
        // Reuses the existing function until it is disposed, so repeated calls do not register
        // __info twice.
        if (function == null || function.isDisposed()) {
            function = new BrowserFunction(browser, "__info") {
                @Override
                public Object function(Object[] arguments) {
                    log.info("{}: {}", browser.getUrl(), Arrays.deepToString(arguments));
                    // The script's call gets null back.
                    return null;
                }
            };
        }
        return function;
    }
}
