/*
 * Handles the outcome of a page download. A failed download, or a status other than 200, is
 * reported to the listeners and the request is completed. A 200 response flagged with the wrong
 * content type is completed without an event. Any other 200 response is handed to processResponse,
 * whose future a LinkProcessCallback observes; an exception thrown on the way is reported as ERROR
 * and also completes the request.
 */
package crawl;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.data.Page;
import com.alnotix.glade.downloader.data.Response;
import com.alnotix.glade.downloader.data.ResponseSupplier;

final class FetchCallback implements FutureCallback<Response> {

    FetchCallback(PageFetchTask task, CrawlRequest request) {
        this.task = task;
        this.request = request;
    }

    /**
     * Package-private so that LinkProcessCallback can reach the task and, through it, the crawler.
     */
    final PageFetchTask task;
    private final CrawlRequest request;

    @Override
    public final void onFailure(Throwable t) {
        task.notifyEvent(request, CrawlStage.ERROR, null, t);
        task.completeRequest(request);
    }

    @Override
    public final void onSuccess(Response response) {
        try {
            try (ResponseSupplier output = response.supplier()) {
                if (response.getStatus() != 200) {
                    task.notifyEvent(request, CrawlStage.SERVER_FAIL, null, new Page.PageError(Page.ErrorType.ServerErrorException, "Request status " + response.getStatus()));
                    task.completeRequest(request);
                } else {
                    // Boolean.TRUE.equals treats a null flag like false, so such a response is
                    // still parsed.
                    if (Boolean.TRUE.equals(response.getWrongContentType())) {
                        task.completeRequest(request);
                    } else {
                        // processResponse runs synchronously inside the try block, so its parse
                        // happens before the supplier is closed. The direct executor runs the
                        // callback on whichever thread completes the future.
                        Futures.addCallback(task.processResponse(request, response), new LinkProcessCallback(this, request), MoreExecutors.directExecutor());
                    }
                }
            }
        } catch (Exception e) {
            task.notifyEvent(request, CrawlStage.ERROR, null, e);
            task.completeRequest(request);
        }
    }
}
