/*
 * Handles a crawl request's response asynchronously; the returned future completes with a boolean.
 */
package crawl;

import com.alnotix.glade.downloader.data.Response;
import com.google.common.util.concurrent.ListenableFuture;

public interface PageProcessor {
    ListenableFuture<Boolean> handleResponse(CrawlRequest request, Response response);
}
