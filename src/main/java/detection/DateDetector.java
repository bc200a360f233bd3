/*
 * Detects dates in a DOM node by turning date format strings into compiled regular expressions and
 * choosing a US or international list from the configured locale. A static block joins the formats
 * shared by both locales with each locale's own day and month orderings. Each format is compiled
 * once through a cache. The constructor also sets the base class flag stopAfterFirst.
 */
package detection;

import dates.DateParser;

import app.regex.PatternCache;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration.DateLocaleFormat;

import java.util.List;

import org.w3c.dom.Node;

public final class DateDetector extends RegexPropertyDetector {
    /**
     * These locale-neutral formats are placed ahead of the locale-specific ones in both combined
     * lists.
     */
    private static final List<String> DATE_FORMATS = ImmutableList.of("yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy.MM.dd",
            "dd MMM yyyy",
            "MMM yyyy",
            "dd MMMM yyyy",
            "MMMM yyyy",
            "MMMM dd, yyyy");

    private static final List<String> US_DATE_FORMATS = ImmutableList.of("MM/dd/yyyy",
            "MM-dd-yyyy",
            "MM/dd/yy",
            "MM-dd-yy");

    private static final List<String> INTERNATIONAL_DATE_FORMATS = ImmutableList.of("dd/MM/yyyy",
            "dd-MM-yyyy",
            "dd/MM/yy",
            "dd-MM-yy");

    private static final List<RegexFormat> US_FORMATS;
    private static final List<RegexFormat> INTERNATIONAL_FORMATS;

    /**
     * Caches each compiled pattern by its format string, so a format shared by both lists goes
     * through DateParser.toRegex and compilation only once.
     */
    private static final LoadingCache<String, PatternCache.CompiledPattern> PARSED_CACHE = CacheBuilder.newBuilder().build(new CacheLoader<String, PatternCache.CompiledPattern>() {
        @Override
        public PatternCache.CompiledPattern load(String key) {
            return PatternCache.compile(DateParser.toRegex(key, true));
        }
    });

    static {
        ImmutableList.Builder<RegexFormat> usFormatsBuilder = ImmutableList.<RegexFormat>builder();
        // Shared formats go into the list before the US-specific slash and dash forms.
        usFormatsBuilder.addAll(toParsers(DATE_FORMATS));
        usFormatsBuilder.addAll(toParsers(US_DATE_FORMATS));
        US_FORMATS = usFormatsBuilder.build();

        ImmutableList.Builder<RegexFormat> internationalFormatsBuilder = ImmutableList.<RegexFormat>builder();
        internationalFormatsBuilder.addAll(toParsers(DATE_FORMATS));
        internationalFormatsBuilder.addAll(toParsers(INTERNATIONAL_DATE_FORMATS));
        INTERNATIONAL_FORMATS = internationalFormatsBuilder.build();
    }

    /**
     * Lists.transform returns a lazy view. The addAll calls in the static block iterate it, so
     * every pattern is compiled during class initialisation.
     */
    private static Iterable<? extends RegexFormat> toParsers(List<String> dateFormats) {
        return Lists.transform(dateFormats, new Function<String, RegexPropertyDetector.RegexFormat>() {
            @Override
            public RegexPropertyDetector.RegexFormat apply(String f) {
                PatternCache.CompiledPattern regex = PARSED_CACHE.getUnchecked(f);
                return new RegexPropertyDetector.RegexFormat(regex, f);
            }
        });
    }

    DateLocaleFormat format;

    public DateDetector(Node dom, DateLocaleFormat format) {
        super(dom);
        stopAfterFirst = true;
        this.format = format;
        // TEXT and any other value fall back to the international list. FieldDetector then reports
        // TEXT-locale dates as strings.
        switch (format) {
        case US:
            patterns = US_FORMATS;
            break;
        case INTERNATIONAL:
            patterns = INTERNATIONAL_FORMATS;
            break;
        default:
            patterns = INTERNATIONAL_FORMATS;
        }
    }
}
