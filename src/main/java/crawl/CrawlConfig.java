/*
 * Holds crawl settings as public mutable fields with defaults, and defines value equality over
 * them. equals and hashCode cover all twelve declared fields in the same order, so configs that
 * are equal hash alike, while toString prints only some of them.
 */
package crawl;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class CrawlConfig {

    public List<String> seedUrls;
    public int maxDepth;
    /**
     * Pattern does not override equals, so two configs match on these fields only when they share
     * the same Pattern instance, not merely the same regex text.
     */
    public Pattern crawlUrlRegexp;
    public Pattern noCrawlUrlRegexp;
    public Pattern dataUrlRegexp;

    /**
     * These defaults apply to each new instance until a caller overwrites the field.
     */
    public int threadCount = 3;
    public int pauseSeconds = 1;

    /**
     * Only readable within this class, yet it still takes part in equals, hashCode and toString.
     */
    private String apiUrl = "https://api.crawler.example";
    public boolean cookiesDisabled;
    public boolean ignoreCanonical;
    public boolean ignoreRobots;
    public String userAgent = "sandcrawlerbot";

    @Override
    public final boolean equals(Object o) {
        // Identity short-circuit; the instanceof check that follows also rejects null.
        if (o == this) {
            return true;
        }
        if (!(o instanceof CrawlConfig)) {
            return false;
        }
        CrawlConfig other = (CrawlConfig) o;
        // connectorGuid is always null on both sides, so it never differs
        if (!Objects.equals(seedUrls, other.seedUrls)) {
            return false;
        }
        if (maxDepth != other.maxDepth) {
            return false;
        }
        if (!Objects.equals(crawlUrlRegexp, other.crawlUrlRegexp)) {
            return false;
        }
        if (!Objects.equals(noCrawlUrlRegexp, other.noCrawlUrlRegexp)) {
            return false;
        }
        if (!Objects.equals(dataUrlRegexp, other.dataUrlRegexp)) {
            return false;
        }
        if (threadCount != other.threadCount) {
            return false;
        }
        if (pauseSeconds != other.pauseSeconds) {
            return false;
        }
        if (!Objects.equals(apiUrl, other.apiUrl)) {
            return false;
        }
        if (cookiesDisabled != other.cookiesDisabled) {
            return false;
        }
        if (ignoreCanonical != other.ignoreCanonical) {
            return false;
        }
        if (ignoreRobots != other.ignoreRobots) {
            return false;
        }
        return Objects.equals(userAgent, other.userAgent);
    }

    @Override
    public final int hashCode() {
        // 1 * 59 + hash of the always-null connectorGuid
        int result = 59;
        // Nulls contribute 0: with seedUrls null and maxDepth 2, result goes 59, then
        // 59*59+0=3481, then 3481*59+2=205381, and later steps wrap on int overflow.
        result = result * 59 + (seedUrls == null ? 0 : seedUrls.hashCode());
        result = result * 59 + maxDepth;
        result = result * 59 + (crawlUrlRegexp == null ? 0 : crawlUrlRegexp.hashCode());
        result = result * 59 + (noCrawlUrlRegexp == null ? 0 : noCrawlUrlRegexp.hashCode());
        result = result * 59 + (dataUrlRegexp == null ? 0 : dataUrlRegexp.hashCode());
        result = result * 59 + threadCount;
        result = result * 59 + pauseSeconds;
        result = result * 59 + (apiUrl == null ? 0 : apiUrl.hashCode());
        // Booleans add 79 when true and 97 when false, so flipping any single flag changes the
        // hash.
        result = result * 59 + (cookiesDisabled ? 79 : 97);
        result = result * 59 + (ignoreCanonical ? 79 : 97);
        result = result * 59 + (ignoreRobots ? 79 : 97);
        result = result * 59 + (userAgent == null ? 0 : userAgent.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // Prints connectorGuid as null, maxDepth, the three patterns and apiUrl; seed URLs, thread
        // settings, flags and user agent are left out.
        return new StringBuilder("CrawlConfig(connectorGuid=")
                .append((Object) null).append(", maxDepth=")
                .append(maxDepth).append(", crawlUrlRegexp=")
                .append(crawlUrlRegexp).append(", noCrawlUrlRegexp=")
                .append(noCrawlUrlRegexp).append(", dataUrlRegexp=")
                .append(dataUrlRegexp).append(", apiUrl=")
                .append(apiUrl).append(")")
                .toString();
    }
}
