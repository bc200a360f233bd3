/*
 * Observes the future from processResponse: on failure it reports ERROR and completes the request,
 * and on success it only schedules another drain.
 */
package crawl;

import com.google.common.util.concurrent.FutureCallback;

final class LinkProcessCallback implements FutureCallback<Boolean> {
    private FetchCallback fetchCallback;
    private final CrawlRequest request;

    LinkProcessCallback(FetchCallback fetchCallback, CrawlRequest request) {
        this.fetchCallback = fetchCallback;
        this.request = request;
    }


    @Override
    public final void onFailure(Throwable t) {
        fetchCallback.task.notifyEvent(request, CrawlStage.ERROR, null, t);
        fetchCallback.task.completeRequest(request);
    }

    @Override
    public final void onSuccess(Boolean result) {
        // The result is not inspected. Marking the request complete or requeuing it is already
        // done by processResponse or by ProcessCallback.
        fetchCallback.task.sandCrawler.scheduleDrain();
    }
}
