/*
 * Merges whitespace-separated templates into a set of strings, based on which tokens appear in
 * more than one distinct template. Duplicate templates are removed first. Each template's distinct
 * tokens are then counted once per template, and tokens with a count above one become shared. A
 * template with no shared token is emitted whole through the matched format. Any other template
 * becomes prefix, then one entry per shared token joined by separator, then suffix. Each entry is
 * the token in the matched format if the template contains it, or in the unmatched format if not.
 */
package app.webquery;

import app.regex.RegexPattern;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TokenMerger {

    public TokenMerger(String alternativesPrefix, String alternativesSeparator, String alternativesSuffix, String prefix, String separator, String suffix, String matchedTokenFormat, String unmatchedTokenFormat) {
        this.prefix = prefix;
        this.separator = separator;
        this.suffix = suffix;
        this.matchedFormat = matchedTokenFormat;
        this.unmatchedFormat = unmatchedTokenFormat;
    }

    private static final RegexPattern whitespace = new RegexPattern("\\s+");
    /**
     * The literal {} in a format string is replaced by the token or template.
     */
    private static final RegexPattern placeholder = new RegexPattern("\\{\\}");
    private String prefix;
    private String separator;
    private String suffix;
    private String matchedFormat;
    private String unmatchedFormat;

    final Set<String> mergeTemplates(Collection<String> templates) {
        // go through templates - create a set containing the "distinct" elements
        // create a map of <string, integer>

        final Set<String> allTemplates = Sets.newHashSet(templates);
        final Map<String, Integer> tokenCounts = new HashMap<>();
        final Map<String, List<String>> tokenMap = new HashMap<>();

        for (String template : allTemplates) {
            final List<String> elements = Arrays.asList(whitespace.split(template));
            for (String element : Sets.newHashSet(elements)) {
                // Counting over a set of each template's elements means a token repeated within
                // one template still adds only one.
                tokenCounts.put(element, tokenCounts.get(element) == null ? 1 : 1 + tokenCounts.get(element));
            }
            tokenMap.put(template, elements);
        }

        // tokens that occur more than once across all templates
        final Set<String> sharedTokens = new HashSet<>();
        for( Map.Entry<String, Integer> entry : tokenCounts.entrySet() ) {
            if ( entry.getValue() > 1 ) {
                sharedTokens.add(entry.getKey());
            }
        }
        
        final Set<String> result = new HashSet<>();
        // iterate over map entries then build string
        for (Map.Entry<String, List<String>> entry : tokenMap.entrySet()) {
            boolean containsShared = false;
            Set<String> predicates = new HashSet<>();
            
            for (String token : sharedTokens ) {
                if (entry.getValue().contains(token)) {
                    // Example: for templates "a b", "a c" and "d", only "a" is shared. "a b" and
                    // "a c" both become prefix + matched(a) + suffix, one string in the result.
                    // "d" becomes matched(d), so the result has two entries.
                    predicates.add(placeholder.replace(matchedFormat, token));
                    containsShared = true;
                } else {
                    predicates.add(placeholder.replace(unmatchedFormat, token));
                }
            }
            
            if( ! containsShared ) {
                result.add(placeholder.replace(matchedFormat, entry.getKey()));
            } else {
                // The entries come from a HashSet, so their order in the joined string is not
                // fixed.
                result.add( prefix + Joiner.on(separator).join(predicates) + suffix );                
            }
        }
        return result;
    }

}
