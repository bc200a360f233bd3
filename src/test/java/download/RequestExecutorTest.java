/*
 * Runs RequestExecutor against a JDK HttpServer started on a free local port before each test and
 * stopped after it. The /echo handler answers with the request method, User-Agent, Cookie header
 * and body joined by spaces, and sets a session cookie. Other paths return a small HTML page, with
 * /data.json labelled as JSON. The tests check the wrong-content-type flag, that a body can be
 * read twice, and that a shared CookieManager carries the cookie into a later request.
 */
package download;

import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.alnotix.glade.downloader.data.ResponseSupplier;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RequestExecutorTest {
    private HttpServer server;
    private String base;
    private final RequestExecutor executor = new RequestExecutor(MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()), 5, 5);

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.equals("/echo")) {
                // A missing header concatenates as the text null.
                body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                        + exchange.getRequestHeaders().getFirst("Cookie") + " "
                        + new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
            } else {
                body = "<p>hello</p>";
            }
            exchange.getResponseHeaders().add("Content-Type", path.equals("/data.json") ? "application/json" : "text/html");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private Response fetch(String path) throws Exception {
        Request request = new Request(base + path);
        // Responses whose content type does not fit this pattern get flagged: text/html passes,
        // and the application/json of /data.json does not.
        request.setContentTypePattern(Pattern.compile("html"));
        return executor.sendRequest(request).get();
    }

    @Test
    void fetchesBodyReadableTwiceAndFlagsWrongContentType() throws Exception {
        Response page = fetch("/page");
        assertEquals(200, page.getStatus());
        assertEquals(false, page.getWrongContentType());
        try (ResponseSupplier supplier = page.supplier()) {
            assertEquals("<p>hello</p>", new String(ByteStreams.toByteArray(supplier.get()), StandardCharsets.UTF_8));
            // A second get() on the same supplier yields the whole body again.
            assertEquals("<p>hello</p>", new String(ByteStreams.toByteArray(supplier.get()), StandardCharsets.UTF_8));
        }
        assertEquals(true, fetch("/data.json").getWrongContentType());
    }

    @Test
    void sendsMethodBodyUserAgentAndCookies() throws Exception {
        CookieManager cookies = new CookieManager();
        Request first = new Request(base + "/echo");
        first.setCookieManager(cookies);
        // This first request only stores session=abc from the Set-Cookie header in the shared
        // manager.
        executor.sendRequest(first).get();

        Request post = new Request(new java.net.URL(base + "/echo"));
        post.setMethod("POST");
        post.setData("a=1".getBytes(StandardCharsets.UTF_8));
        post.setUserAgent("testbot");
        post.setCookieManager(cookies);
        try (ResponseSupplier supplier = executor.sendRequest(post).get().supplier()) {
            // The echo shows the POST method, the custom user agent, the stored cookie and the
            // form body, in that order.
            assertEquals("POST testbot session=abc a=1", new String(ByteStreams.toByteArray(supplier.get()), StandardCharsets.UTF_8));
        }
    }
}
