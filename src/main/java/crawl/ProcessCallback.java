/*
 * Settles a data page once the page processor's future completes. True marks it complete and emits
 * CONVERT, false or a failure requeues it, and nothing is changed once the crawler is stopped.
 */
package crawl;

import com.google.common.util.concurrent.FutureCallback;

final class ProcessCallback implements FutureCallback<Boolean> {
    private PageFetchTask task;
    private final CrawlRequest request;

    ProcessCallback(PageFetchTask task, CrawlRequest request) {
        this.task = task;
        this.request = request;
    }


    @Override
    public final void onFailure(Throwable t) {
        // A failed processing attempt is requeued for another try, but only while the crawler
        // runs.
        if (!task.sandCrawler.stopped) {
            task.sandCrawler.store.requeue(request);
        }
    }

    @Override
    public final void onSuccess(Boolean result) {
        if (task.sandCrawler.stopped) {
            // crawler stopped while the page was being processed
            return;
        } else if (Boolean.TRUE.equals(result)) {
            task.sandCrawler.store.markComplete(request);
            task.notifyEvent(request, CrawlStage.CONVERT, null, null);
        } else {
            task.sandCrawler.store.requeue(request);
        }
    }
}
