/*
 * Loads the robots record for one robots.txt URL for the cache in RobotsCache, using the cache's
 * user agent.
 */
package crawl;

import com.google.common.cache.CacheLoader;
import com.trigonic.jrobotx.Record;

import java.net.URL;
import java.util.Collections;
import java.util.List;

final class RecordLoader extends CacheLoader<String, Record> {
    private RobotsCache robotsCache;

    RecordLoader(RobotsCache robotsCache) {
        this.robotsCache = robotsCache;
    }


    @Override
    public final Record load(String key) throws Exception {
        final URL url = new URL(key);
        String userAgent = robotsCache.userAgent;

        // The key is a full robots.txt URL built by RobotsCache.isAllowed.
        Record record = robotsCache.robots.get(url, userAgent);
        // A Guava loader must not return null, so an empty rule list for this user agent is built
        // and cached instead.
        if (record == null) {
            List<String[]> allows = Collections.emptyList();
            record = new Record(Collections.singleton(userAgent), allows);
        }
        return record;
    }
}
