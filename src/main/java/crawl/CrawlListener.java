/*
 * Callback for crawl events, each giving a request, its stage, its parent and any failure, plus a
 * stop notice.
 */
package crawl;

public interface CrawlListener {
    void onEvent(CrawlRequest request, CrawlStage stage, CrawlRequest parent, Throwable throwable);

    void onStop();
}
