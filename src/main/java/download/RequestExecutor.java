/*
 * Serves Downloader requests by running each one as a task on the given executor with
 * java.net.http. Clients use HTTP/1.1, follow normal redirects and apply the connect timeout; the
 * read timeout is set on each request. Requests with a CookieManager use a client built for that
 * manager and cached under it; all other requests share one client. Response headers are flattened
 * to one entry per value. The body is read in full unless the request's content-type pattern does
 * not match, in which case an empty body is returned with the flag set.
 */
package download;

import com.alnotix.glade.downloader.data.HeaderEntry;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import crawl.Downloader;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestExecutor implements Downloader {
    private final ListeningExecutorService executor;
    private final Duration connectTimeout;
    private final Duration readTimeout;
    private final HttpClient client;
    /**
     * Guava weakKeys compares keys by identity and lets an entry go once its CookieManager is no
     * longer referenced; clients are built lazily on first use.
     */
    private final LoadingCache<CookieManager, HttpClient> cookieClients = CacheBuilder.newBuilder().weakKeys()
            .build(new CacheLoader<CookieManager, HttpClient>() {
                @Override
                public HttpClient load(CookieManager cookies) {
                    return newClient().cookieHandler(cookies).build();
                }
            });

    public RequestExecutor(ListeningExecutorService executor, int connectTimeoutSeconds, int readTimeoutSeconds) {
        // The timeouts must be set before newClient runs below, because the builder reads
        // connectTimeout.
        this.executor = executor;
        this.connectTimeout = Duration.ofSeconds(connectTimeoutSeconds);
        this.readTimeout = Duration.ofSeconds(readTimeoutSeconds);
        this.client = newClient().build();
    }

    private HttpClient.Builder newClient() {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(connectTimeout);
    }

    @Override
    public ListenableFuture<Response> sendRequest(final Request request) {
        // Any exception from execute, such as a timeout or a bad URL, fails the returned future
        // rather than being thrown here.
        return executor.submit(() -> execute(request));
    }

    private Response execute(Request request) throws Exception {
        // The request timeout limits the wait for the response; a null body gives a request with
        // no body.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.getUrl())).timeout(readTimeout)
                .method(request.getMethod(), request.getData() == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(request.getData()));
        if (request.getHeaders() != null) {
            for (HeaderEntry header : request.getHeaders()) {
                // header adds rather than replaces, so repeated keys are sent as repeated headers;
                // names that HttpClient restricts make it throw IllegalArgumentException.
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (request.getUserAgent() != null) {
            // setHeader replaces any User-Agent given in the header list.
            builder.setHeader("User-Agent", request.getUserAgent());
        }
        HttpClient http = request.getCookieManager() == null ? client : cookieClients.getUnchecked(request.getCookieManager());
        HttpResponse<InputStream> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());

        List<HeaderEntry> headers = new ArrayList<>();
        // A header with several values becomes several entries with the same key.
        for (Map.Entry<String, List<String>> entry : response.headers().map().entrySet()) {
            for (String value : entry.getValue()) {
                headers.add(new HeaderEntry(entry.getKey(), value));
            }
        }
        // A missing Content-Type counts as empty text, so a pattern that needs any characters will
        // not match it.
        String contentType = response.headers().firstValue("Content-Type").orElse("");
        try (InputStream in = response.body()) {
            // On a mismatch the body is never read; the stream is still closed by
            // try-with-resources, and the response carries the status, the headers, true and an
            // empty body.
            if (request.getContentTypePattern() != null && !request.getContentTypePattern().matcher(contentType).find()) {
                return new Response(response.statusCode(), headers, true, new byte[0]);
            }
            return new Response(response.statusCode(), headers, false, in.readAllBytes());
        }
    }
}
