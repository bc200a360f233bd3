package api;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * Makes a function that page scripts of the given browser can call.
 */
public interface JsFunction {
    BrowserFunction register(Browser browser);
}
