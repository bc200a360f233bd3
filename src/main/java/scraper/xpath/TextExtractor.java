/*
 * Scans text with a compiled pattern under a cancellation limit taken from the request context.
 * Each match gives a value: group 1 if the pattern has groups, or the whole match. The value can
 * be rewritten through a replacement template, and matches inside HTML tags can be skipped. Empty
 * and whitespace-only values are dropped. extractAll returns null, not an empty list, when no
 * value survives.
 */
package scraper.xpath;

import app.regex.PatternCache;

import app.regex.RegexPattern;

import request.RequestContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

public class TextExtractor {
    private static final RegexPattern whitespacePattern = new RegexPattern("[\\s\u00A0]+");

    private static final Field lastAppendPositionField = findLastAppendPositionField();

    @SneakyThrows
    private static Field findLastAppendPositionField() {
        final Field field = Matcher.class.getDeclaredField("lastAppendPosition");
        field.setAccessible(true);
        return field;
    }

    public static List<String> extractAll(final String text, final PatternCache.CompiledPattern pattern,
                                          final String replacement, final RequestContext context,
                                          final boolean outsideTagsOnly) {
        final Matcher matcher = pattern.matcher(text, PatternCache.cancellableLimit(context));

        // The first value is fetched separately so that a match-free text returns null without
        // allocating a list.
        String nextValue = findNext(text, matcher, replacement, outsideTagsOnly);
        if (nextValue == null) {
            return null;
        }

        final List<String> values = new ArrayList<String>();
        values.add(nextValue);
        while ((nextValue = findNext(text, matcher, replacement, outsideTagsOnly)) != null) {
            values.add(nextValue);
        }

        return values;
    }

    private static String findNext(final String text, final Matcher matcher, final String replacement,
                                   final boolean outsideTagsOnly) {
        while (matcher.find()) {
            // Patterns without groups yield the whole match; otherwise group 1 is used even when
            // more groups exist.
            final int group = matcher.groupCount() == 0 ? 0 : 1;

            // Ensure this is really not inside a tag.
            if (outsideTagsOnly) {
                final int start = matcher.start(group);
                final int nextCloseBracket = text.indexOf('>', start);
                final int nextStartBracket = text.indexOf('<', start);

                // A match lies inside a tag when a '>' comes before the next '<'. In `<a
                // href="x">y</a>`, a match at x is skipped because '>' comes first, while a match
                // at y is kept.
                if (nextCloseBracket >= 0 && (nextCloseBracket < nextStartBracket || nextStartBracket < 0)) {
                    //  in tag...
                    continue;
                }
            }

            String value = null;
            try {
                if (replacement == null) {
                    value = matcher.group(group);
                }
                else {
                    // Move the append position to this match so only its replacement is appended
                    lastAppendPositionField.set(matcher, matcher.start());
                    final StringBuffer sb = new StringBuffer();
                    // Group references such as $1 in the replacement are resolved against this
                    // match only.
                    matcher.appendReplacement(sb, replacement);
                    value = sb.toString();
                }
            }
            catch (Exception e) {
                // Ignore
            }

            // Values that are empty or consist only of whitespace, including non-breaking spaces,
            // are passed over in favor of the next match.
            if (value != null && !value.isEmpty() && !whitespacePattern.matches(value)) {
                return value;
            }
        }
        return null;
    }
}
