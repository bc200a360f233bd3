/*
 * Enumerates ten crawl stage values; declaration order fixes each ordinal.
 */
package crawl;

public enum CrawlStage {
    LINK,
    QUEUE,
    ROBOTS_DISALLOWED,
    FETCH,
    CONVERT,
    FAILED_CONVERT,
    SERVER_FAIL,
    ERROR,
    UPLOADED,
    UPLOAD_FAILED;
}
