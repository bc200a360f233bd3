/*
 * Relays a string message between browsers. The caller's URL becomes the event origin, and the
 * JSON-encoded message is built into a script that creates and fires a `message` event. That
 * script runs asynchronously in each ScriptInjector instance whose browser URL has the same
 * protocol, host and effective port as the target.
 */
package api;

import java.net.MalformedURLException;
import java.net.URL;

import app.ui.BrowserManager;

import lombok.SneakyThrows;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * Exposes {@code postMessageBroadcast} to page scripts and dispatches each message as a
 * {@code message} event in every browser whose URL matches the target
 */
final class PostMessageBridge implements JsFunction {
    @Override
	public final BrowserFunction register(final Browser browser) {
        return new BrowserFunction(browser, "postMessageBroadcast") {
            @Override
            @SneakyThrows
			public Object function(final Object[] arguments) {
                // Both arguments are cast to String by position, so fewer than two arguments or
                // non-string values throw before anything is dispatched.
                String message = (String) arguments[0], target = (String) arguments[1];
                String dispatch;

                {
                    // The origin and the message are JSON-encoded so that quotes or newlines in
                    // them stay inside string literals in the generated script.
                    final String fromString = BrowserManager.getJsonCodec().toJson(browser.getUrl());
                    dispatch = "var messageEvent = document.createEvent('MessageEvent');"
                             + "messageEvent.initMessageEvent('message', true, true,"
                             + BrowserManager.getJsonCodec().toJson(message) + ","
                             + fromString
                             + ",null, window, null);"
                             + "window.dispatchEvent(messageEvent);";
                }

                //Normalise the target unless it accepts every origin
                final URL targetUrl = target.equals("*") ? null : new URL(target);

                //Dispatch the event in every browser matching the target
                for (final ScriptInjector injector : ScriptInjector.getInstances()) {
                    // A `*` target reaches every instance. Any other target ignores paths and
                    // queries and compares only protocol, host and port.
                    if (targetUrl == null || matchesTarget(injector.browser.getUrl(), targetUrl)) {
                        ScriptInjector.executeAsync(injector.browser, dispatch);
                    }
                }
                // The page-side call receives no result.
                return null;
            }
        };
    }

    /**
     * Protocol and host compare case-insensitively, and a null or unparsable location never
     * matches. For example, an https location with no port matches an https target that names port
     * 443 explicitly.
     */
    private static boolean matchesTarget(final String location, final URL target) {
        if (location == null) return false;
        final URL url;
        try {
            url = new URL(location);
        } catch (final MalformedURLException e) {
            return false;
        }
        return url.getProtocol().equalsIgnoreCase(target.getProtocol())
            && url.getHost().equalsIgnoreCase(target.getHost())
            && effectivePort(url) == effectivePort(target);
    }

    /**
     * Maps an omitted port (-1) to the protocol default, for example 80 for http, so implicit and
     * explicit default ports compare equal.
     */
    private static int effectivePort(final URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }
}
