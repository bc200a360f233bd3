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

    public TokenMerger(String matchedFormat, String unmatchedFormat, String callDepthJoiner, String prefix, String separator, String suffix, String matchedTokenFormat, String unmatchedTokenFormat) {
        this.prefix = prefix;
        this.separator = separator;
        this.suffix = suffix;
        this.matchedFormat = matchedTokenFormat;
        this.unmatchedFormat = unmatchedTokenFormat;
    }

    private static final RegexPattern whitespace = new RegexPattern("\\s+");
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
        final Map<String, Integer> elementMap = new HashMap<>();
        final Map<String, List<String>> tokenMap = new HashMap<>();

        for (String template : allTemplates) {
            final List<String> elements = Arrays.asList(whitespace.split(template));
            for (String element : Sets.newHashSet(elements)) {
                elementMap.put(element, elementMap.get(element) == null ? 1 : 1 + elementMap.get(element));
            }
            tokenMap.put(template, elements);
        }

        // tokens that occur more than once across all templates
        final Set<String> distinctTokens = new HashSet<>();
        for( Map.Entry<String, Integer> entry : elementMap.entrySet() ) {
            final Map.Entry<String, Integer> entry1 = entry;
            final int val = entry1.getValue();
            if ( val > 1 ) {
                distinctTokens.add(entry1.getKey());
            }
        }
        
        final Set<String> result = new HashSet<>();
        // iterate over map entries then build string
        for (Map.Entry<String, List<String>> entry : tokenMap.entrySet()) {
            boolean containsDupes = false;
            Set<String> target = new HashSet<>();
            
            for (String elem : distinctTokens ) {
                if (entry.getValue().contains(elem)) {
                    target.add(placeholder.replace(matchedFormat, elem));
                    containsDupes = true;
                } else {
                    target.add(placeholder.replace(unmatchedFormat, elem));
                }
            }
            
            if( ! containsDupes ) {
                result.add(placeholder.replace(matchedFormat, entry.getKey()));
            } else {
                result.add( new StringBuilder(String.valueOf(prefix)).append(Joiner.on(separator).join(target)).append(suffix).toString() );                
            }
        }
        return result;
    }

}
