/*
 * Sends a request asynchronously and returns a Guava future that completes with its response.
 */
package crawl;

import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.util.concurrent.ListenableFuture;

public interface Downloader {
    ListenableFuture<Response> sendRequest(Request request);
}
