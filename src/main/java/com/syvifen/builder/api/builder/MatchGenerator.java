/*
 * generate returns the text as escaped HTML in which every accepted match is wrapped in a span of
 * class match, together with each match's offsets and text. insideTag is used to skip matches that
 * start inside a markup tag.
 */
package com.syvifen.builder.api.builder;

import app.regex.PatternCache;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

// Runs a field's regular expression over a text the way extraction does, for showing its matches.
final class MatchGenerator {
    private static final Escaper escaper = HtmlEscapers.htmlEscaper();

    static final class Result {
        final String html;
        final List<Match> matches;

        Result(final String html, final List<Match> matches) {
            this.html = html;
            this.matches = matches;
        }

        static final class Match {
            final int start;
            final int end;
            final String text;

            Match(final int start, final int end, final String text) {
                this.start = start;
                this.end = end;
                this.text = text;
            }
        }
    }

    /**
     * Returns null for null text, a null or empty expression, or any RuntimeException while
     * compiling or making the matcher; ignoreCase prepends the inline (?i) flag.
     */
    Result generate(final String text, final String regexp, final boolean ignoreCase, final boolean outsideTagsOnly) {
        if (text == null || regexp == null || regexp.isEmpty()) {
            return null;
        }
        final Matcher matcher;
        try {
            matcher = PatternCache.compile(ignoreCase ? "(?i)" + regexp : regexp).matcher(text, PatternCache.iterationLimit());
        } catch (RuntimeException e) {
            return null;
        }
        final List<Result.Match> matches = new ArrayList<Result.Match>();
        final StringBuilder html = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            // The first capturing group is highlighted when the expression has one, otherwise the
            // whole match.
            final int group = matcher.groupCount() == 0 ? 0 : 1;
            final int start = matcher.start(group);
            final int end = matcher.end(group);
            // A group that did not take part (start -1), an empty match, or one starting before
            // the end of the last accepted match is skipped, since it would overlap markup already
            // written.
            if (start < 0 || start == end || start < last || outsideTagsOnly && insideTag(text, start)) {
                continue;
            }
            matches.add(new Result.Match(start, end, matcher.group(group)));
            html.append(escaper.escape(text.substring(last, start))).append("<span class=\"match\">")
                    .append(escaper.escape(text.substring(start, end))).append("</span>");
            last = end;
        }
        // The text after the last match is appended as well, so the HTML covers the whole input.
        html.append(escaper.escape(text.substring(last)));
        return new Result(html.toString(), matches);
    }

    /**
     * A position is inside a tag when the next '>' comes before the next '<'; in "<a
     * href=x>hi</a>", position 3 has '>' at 9 and '<' at 12, so it is inside, while position 10
     * has '<' at 12 first.
     */
    private static boolean insideTag(final String text, final int position) {
        final int nextClose = text.indexOf('>', position);
        final int nextOpen = text.indexOf('<', position);
        return nextClose >= 0 && (nextOpen < 0 || nextClose < nextOpen);
    }
}
