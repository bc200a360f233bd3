/*
 * Runs a list of compiled regexes over the text of DOM nodes and reports each pattern's matches as
 * DetectedProperty values. setPatterns must run before findMatches, because the pattern list
 * starts null. Matches are recorded as ranges in a set that lasts for the life of the detector,
 * offset by a value computed from the root and the node. A match whose range overlaps any range
 * already recorded, from this call or an earlier one, is dropped. Each kept match becomes a
 * Selection with the node text before it, the matched text, and the text after it.
 */
package detection;

import app.regex.PatternCache;
import app.regex.PatternCache.CompiledPattern;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.syvifen.builder.data.Selection;

import dormerel.HtmlTextExtractor;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.w3c.dom.Node;

public class RegexPropertyDetector {

    /**
     * Pairs a compiled pattern with a format string; its format appears in each DetectedProperty
     * built for that pattern.
     */
    public static final class RegexFormat {
        final CompiledPattern regex;
        final String format;

        @ConstructorProperties({"regex", "format"})
        public RegexFormat(CompiledPattern regex, String format) {
            this.regex = regex;
            this.format = format;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof RegexFormat)) {
                return false;
            }
            RegexFormat other = (RegexFormat) o;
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
            int result = 59 + (regex == null ? 0 : regex.hashCode());
            result = result * 59 + (format == null ? 0 : format.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "RegExPropertyDetector.RegexFormat(regex=" + regex + ", format=" + format + ")";
        }
    }

    /**
     * Ranges build up across findMatches calls and are never cleared, so a later call can't report
     * text already claimed.
     */
    private Set<Range> ranges = Sets.newHashSet();

    private org.w3c.dom.Node root;

    public final void setPatterns(Set<String> patterns) {
        ImmutableList.Builder<RegexPropertyDetector.RegexFormat> builder = ImmutableList.builder();
        for ( String pattern : patterns ) {
            // Patterns added here always have a null format.
            final RegexPropertyDetector.RegexFormat format = new RegexPropertyDetector.RegexFormat(PatternCache.compile(pattern), null);
            builder.add(format);
        }
        this.patterns = builder.build();
    }

    /**
     * Start and stop are both inclusive; stop is the match end minus one.
     */
    static final class Range {
        final int start;
        final int stop;
        private final String text;

        @ConstructorProperties({"start", "stop", "text"})
        public Range(int start, int stop, String text) {
            this.start = start;
            this.stop = stop;
            this.text = text;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Range)) {
                return false;
            }
            Range other = (Range) o;
            if (start != other.start) {
                return false;
            }
            if (stop != other.stop) {
                return false;
            }
            if (text == null ? other.text != null : !text.equals(other.text)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            int result = 59 + start;
            result = result * 59 + stop;
            result = result * 59 + (text == null ? 0 : text.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "RegExPropertyDetector.Range(start=" + start + ", stop=" + stop + ", text=" + text + ")";
        }
    }

    List<RegexFormat> patterns;

    public RegexPropertyDetector(org.w3c.dom.Node body) {
        root = body;
    }
    
    /**
     * When true, findMatches returns after the first pattern that yields at least one fragment.
     */
    boolean stopAfterFirst = false;

    public List<DetectedProperty> findMatches(org.w3c.dom.Node node) {
        final ImmutableList.Builder<DetectedProperty> builder = ImmutableList.builder();

        final String rootText = HtmlTextExtractor.getText(root);
        final String text = HtmlTextExtractor.getText(node);
        
        // This offset is added to every match position, so ranges from different nodes are
        // compared in one coordinate space.
        final int textLength = HtmlTextExtractor.textLength(root, node);
        // Set when the node's text is as long as the root's text.
        final boolean fullMatch = text.length() == rootText.length();
        
        for (RegexFormat pattern : this.patterns) {
            final Matcher match;
            // Each matcher gets an iteration limit from PatternCache. The do-while below then
            // reads the first match and every later one.
            if ( ( match = pattern.regex.matcher(text,PatternCache.iterationLimit()) ).find() ) {
                boolean fullMatched = false;
                List<Selection> rangeFragments = new ArrayList<>();
                
                do {
                    final String matchedText = match.group(0);
                    // addRangeUnlessOverlapping returns true on overlap, so only non-overlapping
                    // matches become fragments.
                    if ( ! addRangeUnlessOverlapping( new Range(textLength + match.start(), textLength + match.end() - 1, matchedText) )) {
                        
                        final int start = match.start();
                        // before and after are cut from the node text using the unshifted match
                        // position, not the offset range.
                        String before = text.substring(0, start);
                        String after = text.substring( start + matchedText.length());
                        
                        Selection fragment;
                        
                        (fragment = new Selection()).setBefore(before);
                        fragment.setAfter(after);
                        fragment.setSelectedHTML(matchedText);
                        
                        rangeFragments.add(fragment);
                        
                        // A match counts as full only when it covers the node's whole text and the
                        // node text is as long as the root text.
                        if( fragment.getBefore().length() == 0 && fragment.getAfter().length() == 0 && fullMatch) {
                            fullMatched = true;
                        }
                    }
                } while ( match.find() );
                
                // A pattern whose matches were all dropped as overlapping adds nothing.
                if( rangeFragments.size() != 0 ) {
                    builder.add(new DetectedProperty(node, pattern.format, pattern.regex.toString(), rangeFragments,fullMatched));
                    if( stopAfterFirst ) {
                        break;
                    }
                }
            }

        }

        return builder.build();
    }

    private boolean addRangeUnlessOverlapping(Range range) {
        for (Range existing : this.ranges) {
            // Both ends are inclusive. For example, 5..9 and 9..12 overlap, but 5..9 and 10..12 do
            // not.
            if ((existing.start <= range.stop && range.start <= existing.stop)) {
                return true;
            }
        }
        this.ranges.add(range);
        return false;
    }
}
