/*
 * Builds once, when the class loads, a single regex that matches any of a fixed list of date
 * layouts. Each layout is turned into regex text by DateParser, compiled through PatternCache and
 * memoized per layout string. The results are paired with their layout in RegexFormat and then
 * joined into datePattern.
 */
package app.columns;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import app.regex.PatternCache;
import app.regex.PatternCache.CompiledPattern;
import dates.DateParser;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.regex.Pattern;

public final class DatePatterns {
    /**
     * Pairs a compiled regex with the layout string it came from. Equality and hashing cover both
     * fields and accept nulls.
     */
    static final class RegexFormat {
        final CompiledPattern regex;
        private String format;

        @ConstructorProperties({"regex", "format"})
        public RegexFormat(final CompiledPattern regex, final String format) {
            this.regex = regex;
            this.format = format;
        }

        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof RegexFormat)) {
                return false;
            }
            final RegexFormat other = (RegexFormat) o;
            if (regex == null ? other.regex != null : !regex.equals(other.regex)) {
                return false;
            }
            if (format == null ? other.format != null : !format.equals(other.format)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // With both fields null this gives 59, then 59 * 59 + 0 = 3481.
            int result = 59 + (regex == null ? 0 : regex.hashCode());
            result = result * 59 + (format == null ? 0 : format.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "DatePattern.RegexFormat(regex=" + regex + ", format=" + format + ")";
        }
    }

    public static final Pattern datePattern;

    
    /**
     * The joined regex tries alternatives left to right, so when two layouts match at the same
     * position, the one listed earlier wins.
     */
    private static final List<String> isoPatterns = ImmutableList.of(
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy MM dd",
            "yyyy/MM/dd",
            "yyyy-MM-dd",
            "yyyy.MM.dd",
            "dd MMM yyyy",
            "dd MMMM yyyy",
            "MMMM dd, yyyy");
    private static final List<RegexFormat> isoFormatsWithRegex;

    // must be initialized before the static block, which reads it through toRegexFormats
    private static final LoadingCache<String, CompiledPattern> parsedCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, CompiledPattern>() {
        // Runs only on a cache miss. A failure here reaches getUnchecked as an unchecked
        // exception, which during class initialization fails the whole class.
        @Override public final CompiledPattern load(final String format) {
            final String str = DateParser.toRegex(format, true);
            return PatternCache.compile(str);
        }
    });

    static {
    	
	    {
	    	final ImmutableList.Builder<RegexFormat> builder = ImmutableList.builder();
	    	
	    	// toRegexFormats returns a lazy view, so copying it here runs every cache lookup now
	    	// and stores the finished pairs.
	    	builder.addAll(toRegexFormats(isoPatterns));
	        isoFormatsWithRegex = builder.build();
    	}
    	
    	final Joiner joiner = Joiner.on('|');
    	// Joins the string form of each compiled pattern with '|' into one alternation.
    	datePattern = Pattern.compile(joiner.join(Lists.transform(isoFormatsWithRegex, (format) -> format.regex.toString())));

    }

    private static Iterable<? extends RegexFormat> toRegexFormats(final List<String> patterns) {
        return Lists.transform(patterns, new Function<String, RegexFormat>() {
            @Override public final RegexFormat apply(final String fmt) {
                return new RegexFormat(parsedCache.getUnchecked(fmt), fmt);
            }
        });
    }
    
}
