/*
 * Answers whether a URL may be crawled under the robots rules of its host. Parsed records come
 * from a Guava loading cache keyed by robots.txt URL and filled by RecordLoader. Any error while
 * loading or checking counts as allowed.
 */
package crawl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.trigonic.jrobotx.Record;
import com.trigonic.jrobotx.RobotExclusion;

import java.beans.ConstructorProperties;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobotsCache {

    private static final Logger LOG = LoggerFactory.getLogger(RobotsCache.class);

    /**
     * Fetches and parses robots.txt files; the parsed records are cached below
     */
    final RobotExclusion robots = new RobotExclusion();
    final String userAgent;
    /**
     * Holds at most 1000 robots records, and each is reloaded after ten minutes.
     */
    private LoadingCache<String, Record> cache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(
                    new RecordLoader(this)
            );

    @SneakyThrows
    public final boolean isAllowed(String url) {
        // A malformed URL is thrown through SneakyThrows rather than treated as allowed.
        final URL parsedUrl = new URL(url);
        final String robotsUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + (parsedUrl.getPort() < 0 ? "" : ":" + parsedUrl.getPort()) + "/robots.txt";
        try {
            final Record record = cache.get(robotsUrl);
            // Only the path is checked; the query string plays no part.
            return record.allows(parsedUrl.getPath());
        } catch (Exception e) {
        }
        // Reached when loading or checking throws, since the empty catch swallows the error.
        return true; // allow access if the robots data could not be retrieved

    }

    @ConstructorProperties("userAgent")
    public RobotsCache(String userAgent) {
        this.userAgent = userAgent;
    }


}
