/*
 * Immutable value for one URL to crawl with its queue id, depth, backlink count and attempt
 * number; equality and toString cover all five fields.
 */
package crawl;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class CrawlRequest {
    final int id;
    public final String url;
    public final int depth;
    final int backlinks;
    final int attempt;

    public CrawlRequest(String url, int depth) {
        // A fresh request has id -1, no backlinks and attempt 1; real ids come from rows read back
        // from queue.
        this(-1, url, depth, 0, 1);
    }

    @ConstructorProperties({"id", "url", "depth", "backlinks", "attempt"})
    public CrawlRequest(int id, String url, int depth, int backlinks, int attempt) {
        this.id = id;
        this.url = url;
        this.depth = depth;
        this.backlinks = backlinks;
        this.attempt = attempt;
    }
}
