package api;

import app.ui.BrowserManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The page's {@code __callJavaApi(api, method, callbackId|false, jsonArguments)}: hands each call to an
 * {@link ApiInvoker}. A call with a callback id runs off the UI thread and answers by calling the page's
 * callback with (result, error); any other call returns the result as JSON.
 */
final class BrowserBridge implements JsFunction {
    /**
     * Registers the same BrowserFunction instance again on repeated calls. It is rebuilt only once
     * the previous one is null or disposed.
     */
    private static final Logger log = LoggerFactory.getLogger(BrowserBridge.class);

    private final ScriptInjector injector;
    private final boolean inFrames;
    private BrowserFunction function;

    // inFrames: child frames may call it too; the page itself always can
    BrowserBridge(ScriptInjector injector, boolean inFrames) {
        this.injector = injector;
        this.inFrames = inFrames;
    }

    @Override
    public BrowserFunction register(Browser browser) {
        if (function == null || function.isDisposed()) {
            function = new BrowserFunction(browser, injector.obfuscate("__callJavaApi"), !inFrames, null) {
                @Override
                public Object function(Object[] arguments) {
                    return call(arguments);
                }
            };
        }
        return function;
    }

    @SneakyThrows
    Object call(Object[] arguments) {
        // arguments[0] is the API name and arguments[1] the method. The invoker is built here so
        // the asynchronous task can reuse it.
        final ApiInvoker invoker = new ApiInvoker(injector, (String) arguments[0], arguments, (String) arguments[1]);
        // Only a string counts as a callback id. false, or any other value, makes the call
        // synchronous, and its exceptions propagate back to the page.
        if (!(arguments[2] instanceof String)) {
            return BrowserManager.getJsonCodec().toJson(resolve(invoker.invoke()));
        }
        final String callbackId = (String) arguments[2];
        BrowserManager.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Exactly one of result and error ends up as JSON other than null; the other stays
                // the literal null.
                String result = "null", error = "null";
                try {
                    result = BrowserManager.getJsonCodec().toJson(resolve(invoker.invoke()));
                } catch (Throwable e) {
                    // Only an ApiException's message reaches the page; any other failure is
                    // reported with the generic text.
                    error = BrowserManager.getJsonCodec().toJson(e instanceof ApiException ? e.getMessage() : "Unexpected error.");
                }
                answer(callbackId, result, error);
            }
        });
        return null;
    }

    void answer(String callbackId, String result, String error) {
        String callbacks = "window." + injector.obfuscate("callJavaApiCallbacks");
        // JSON-encoding makes the id a quoted string literal inside the script.
        String id = BrowserManager.getJsonCodec().toJson(callbackId);
        // The callback is deleted before it is called, so it runs at most once. An unknown or
        // already answered id does nothing.
        ScriptInjector.executeAsync(injector.browser, "var cb=" + callbacks + "[" + id + "]; delete " + callbacks + "[" + id + "];"
                + " if (cb) cb(" + result + "," + error + ");");
    }

    // an API method may answer with a future: the page gets its value
    private static Object resolve(Object result) throws ApiException {
        if (result instanceof ListenableFuture) {
            try {
                // On the synchronous path this blocks the calling thread until the future
                // completes.
                return ((ListenableFuture<?>) result).get();
            } catch (Exception e) {
                Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                log.error("ERROR", cause);
                // The cause's message is passed on only for a checked exception that has one.
                // Runtime exceptions and null messages give the generic text.
                throw new ApiException(cause.getMessage() != null && !(cause instanceof RuntimeException) ? cause.getMessage() : "Unexpected error.");
            }
        }
        return result;
    }
}
