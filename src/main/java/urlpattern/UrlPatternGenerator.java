/*
 * Turns lists of URLs into templates, and turns those templates into case-insensitive Java regular
 * expressions. generatePattern and fromUrlList parse the URLs and split hosts, paths, query
 * strings and fragments at their separators. PatternJoiner keeps what all inputs share and
 * replaces differing parts with brace-delimited variable names, found through the configured
 * substitutions and folds. toRegex reads a template back and swaps each variable for the regex the
 * configuration gives it; fromUrls does this for several templates at once as one alternation. All
 * of these share the configuration loaded once when the class initialises.
 */
package urlpattern;

import app.json.JsonCodec;
import app.regex.RegexPattern;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syvifen.urlpattern.data.URLPatternConfig;

import java.beans.ConstructorProperties;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate usable patterns from lists of urls.
 */
public class UrlPatternGenerator {
    
    private static final Logger LOG = LoggerFactory.getLogger(UrlPatternGenerator.class);
    /**
     * Holds the named substitutions, constants and folds read from url-pattern.json;
     * generatePattern, PatternJoiner and toRegex read it, and only the static block assigns it.
     */
    private static URLPatternConfig config;
    
    
    static { 
        // Loads the configuration from the classpath during class initialisation; any failure is
        // logged and rethrown unchecked, so class initialisation fails and no method of the class
        // can be used.
        try { 
            config = new JsonCodec().fromStream(UrlPatternGenerator.class.getClassLoader().getResourceAsStream("url-pattern.json") , URLPatternConfig.class);
        } catch (Exception e) { 
            LOG.error("ERROR", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Converts each distinct non-empty template with toRegex and cuts the shared case-insensitive,
     * optional-scheme head off each result. The rest are joined with | inside one group behind a
     * single copy of that head. Returns null when no usable template is given; a template ending
     * in $ keeps its /?$ inside its own alternative.
     */
    public static String fromUrls(Iterable<String> urls) {
        ArrayList<String> unique = distinctNonEmpty(urls);
        if (unique == null) {
            return null;
        }
        
        return new StringBuilder()
            .append("(?i)^(https?://)?(")
            .append(Joiner.on('|').join(Lists.transform(unique, new Function<String, String>() {
                 @Override
                 public String apply(String url) {
                     // The cut length equals the head toRegex always writes first, so only that
                     // head is removed.
                     return UrlPatternGenerator.toRegex(url).substring("(?i)^(https?://)?".length());
                 }
            })))
            .append(")")
            .toString();
    }

    /**
     * Drops null and empty strings and removes duplicates through a HashSet, so the result has no
     * defined order. Returns null rather than an empty list when nothing remains, and callers pass
     * that on as their own null result.
     */
    private static ArrayList<String> distinctNonEmpty(final Iterable<String> urls) {
        if (urls == null) {
            return null;
        }
        
        ArrayList<String> unique = Lists.newArrayList(Sets.newHashSet(Iterables.filter(urls, new Predicate<String>() {

            @Override
            public boolean apply(String input) {
                if (input == null || input.isEmpty()) {
                    return false;
                }
                return true;
            }

        })));
        
        return unique.size() > 0 ? unique : null; 
    }

    /**
     * A trailing $ anchors the end, text outside variables is quoted as a literal, and each
     * configured name becomes its regex inside a non-capturing group. For a constant named {x}
     * with value abc, {x?}/p$ becomes the head, then (?:abc)?, then the quoted /p, then /?$.
     * Returns null only for null input.
     */
    static String toRegex(String pattern) {
        if (pattern == null) {
            return null;
        }
        
        boolean anchor = false;
        if (pattern.endsWith("$")) {
            anchor = true;
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        
        StringBuilder regex = new StringBuilder();
        regex.append("(?i)^(https?://)?");
        
        // The variable names are all keys of both maps; their order decides which alternative the
        // matcher tries first.
        ArrayList<String> names = Lists.newArrayList(config.getSubs().keySet());
        names.addAll(config.getConsts().keySet());        
        final List<String> patterns = Lists.transform(names, new Function<String, String>() {

            @Override
            public String apply(String item) {
                // Where the quoting escapes the closing brace as \}, the replacement lets an
                // optional question mark precede it, so one pattern finds both {name} and {name?}.
                return RegexPattern.quote(item).replace("\\}", "\\??\\}");
            }

        });
        
        // Matching ignores case, but the map lookups below use the matched text exactly as it
        // appears in the template.
        Pattern varPattern = Pattern.compile(Joiner.on("|").join(patterns), Pattern.CASE_INSENSITIVE);
        Matcher varMatcher = varPattern.matcher(pattern);
        
        int pos = 0;
        while (varMatcher.find()) {
            // Text between the previous variable and this one is copied as a quoted literal.
            if (varMatcher.start() > pos) {
                regex.append(RegexPattern.quote(pattern.substring(pos, varMatcher.start())));
            }
            
            pos = varMatcher.end();
            String variable = varMatcher.group();
            
            boolean optional = false;
                        
            regex.append("(?:");
            
            // A {name?} occurrence is turned back into {name} for the lookup, and the group it
            // produces is made optional.
            if (variable.endsWith("?}")) {
                variable = variable.substring(0, variable.length() - 2) + "}";
                optional = true;
            }
            
            try {
                // A constant wins over a substitution with the same name.
                String constant = config.getConsts().get(variable);
                if (constant == null) {
                    regex.append(config.getSubs().get(variable));
                }
                else {
                    regex.append(constant);
                }
            }
            finally {
                // The group is closed, and marked optional where needed, after the lookup has run,
                // so every (?: opened above gets its closing parenthesis.
                regex.append(")");
                if (optional) {
                    regex.append("?");
                }
            }
            

        }

        // Any literal tail after the last variable is quoted too.
        if (pos < pattern.length()) {
            regex.append(RegexPattern.quote(pattern.substring(pos)));
        }
        
        if (anchor) {
            // The anchor accepts one trailing slash before the end.
            regex.append("/?$");
        }
        
        return regex.toString();
    }
    
    /**
     * Builds a template from example URLs: the host pattern, then the path pattern, then optional
     * query and fragment parts, then a closing $ so that toRegex anchors it. Returns null when
     * there are no usable strings or none of them parse as a URL.
     */
    public static String generatePattern(Iterable<String> urls) {
        ArrayList<String> unique = distinctNonEmpty(urls);
        if (unique == null) {
            return null;
        }
        
        // No variations, so return the URL itself without its scheme
        if (unique.size() == 1) {
            return (unique.get(0) + "$").replaceFirst("^.*?//", "");
        }
        
        
        // Malformed entries are skipped here; if only one survives, each PatternJoiner below
        // returns that URL's part unchanged.
        List<URL> parsed = parseUrls(unique);
        
        // No valid URLs, so return null
        if (parsed.size() == 0) {
            return null;
        }
        
        final Set<String> hosts = Sets.newHashSet(Lists.transform(parsed, new Function<URL, String>() {

            @Override
            public String apply(URL url) {
                String part = url.getHost();
                // getPort is -1 when the URL names no port, so only explicit ports are kept, and
                // a.com and a.com:8080 count as two hosts.
                if (url.getPort() > 0) {
                    part += ":" + url.getPort();
                }
                

                return part;
            }

        }));
        
        final Set<String> paths = Sets.newHashSet(Lists.transform(parsed, new Function<URL, String>() {

            @Override
            public String apply(URL url) {
                return url.getPath();
            }

        }));
        
        StringBuilder pattern = new StringBuilder();
        // Hosts use the joiner defaults, which keep shared leading and trailing text such as a
        // common domain ending.
        pattern.append(new PatternJoiner(hosts, ".").build());
        PatternJoiner pathJoiner = new PatternJoiner(paths, "/");
        // For paths the shared whole-string prefix is dropped and no shared text is kept around a
        // differing segment, so segments are compared column by column; the shared whole-string
        // suffix is still kept.
        pathJoiner.requireFullMatch = false;
        pathJoiner.keepPrefix = false;
        pathJoiner.includeSegmentPrefix = false;
        pathJoiner.includeSegmentSuffix = false;
        pattern.append(pathJoiner.build());
        
        final Set<String> queries = Sets.newHashSet(Lists.transform(parsed, new Function<URL, String>() {

            @Override
            public String apply(URL url) {
                return url.getQuery();
            }

        }));
        
        // getQuery is null for a URL without a query; Set.remove reports whether such a URL was
        // among the inputs.
        boolean containsNullQuery = queries.remove(null);

        if (queries.size() > 0) {
            // Mixing URLs with and without a query gives one optional query variable instead of
            // joining the queries.
            if (containsNullQuery) {
                pattern.append("{query-string?}");
            }
            else {
                // Queries are split into parameters at &, and each differing parameter column
                // keeps its text up to and including the first =. So a=1 and a=2 give a= followed
                // by whatever the substitutions and folds make of 1 and 2.
                PatternJoiner queryJoiner = new PatternJoiner(queries, "&");
                queryJoiner.requireFullMatch = false;
                queryJoiner.keepPrefix = false;
                queryJoiner.keepSuffix = false;
                queryJoiner.separatorChar = '=';
                queryJoiner.includeSegmentSuffix = false;
                queryJoiner.allowAnySegment = false;

                // The ? here is literal text of the template; toRegex quotes it.
                pattern.append("?").append(queryJoiner.build());            
            }
        }
        

    
        final Set<String> refs = Sets.newHashSet(Lists.transform(parsed, new Function<URL, String>() {

            @Override
            public String apply(URL url) {
                return url.getRef();
            }

        }));
    
        // Fragments follow the same rule as queries: a mix of present and absent gives {ref?};
        // otherwise they are joined on - after a literal #.
        boolean containsNullRef = refs.remove(null);
        
        if (refs.size() > 0) {
            if (containsNullRef) {
                pattern.append("{ref?}");
            }
            else { 
                PatternJoiner refJoiner = new PatternJoiner(refs, "-");
                refJoiner.requireFullMatch = false;
                pattern.append("#").append(refJoiner.build());            
            }
        }
        
    
        // The closing $ makes toRegex anchor the pattern.
        pattern.append("$");
        
        return pattern.toString();
    }


    /**
     * Each string is converted with java.net.URL, and failures become null. The filter by type URL
     * discards them, since null is an instance of no type. Input order is kept.
     */
    private static List<URL> parseUrls(List<String> unique) {
        // Drop anything that does not parse as a URL
        return Lists.<URL>newArrayList(Iterables.filter(Lists.transform(unique, new Function<String, URL>() {

            @Override
            public URL apply(String item) {
                return toUrl(item);
            }

            private URL toUrl(String input) {
                try {
                    return new URL(input);
                } catch (MalformedURLException e) {
                    return null;
                }
            }

        }), URL.class));
    }
    
    /**
     * Null gives the empty string; build relies on this when a column is abandoned before any
     * suffix was recorded.
     */
    private static String reverseString(String val) {
        if (val == null) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer(val);
        return sb.reverse().toString();
    }
    
    /**
     * Returns the longest common leading run of both strings; for example, example and exam give
     * exam. build finds shared suffixes by applying it to reversed strings.
     */
    private static String sharedPrefix(String left, String right) {
        final int min = Math.min(left.length(), right.length());
        for (int i = 0; i < min; i++) {
            if (left.charAt(i) != right.charAt(i)) {
                return left.substring(0, i);
            }
        }
        
        // one is shorter than other
        return left.substring(0, min);
    }

    
    /**
     * Merges a set of strings into a template. Text shared by all at the start and end is kept,
     * the middle is split at the separator, and each segment column is kept if it is identical in
     * every input and replaced by a variable otherwise. The package-private flags tune this per
     * caller and take effect only if set before build.
     */
    static final class PatternJoiner {
        private final Set<String> input;
        private final String separator;
        /**
         * build writes these four fields. The prefix and suffix are not reset, so a second build
         * call starts from the first call's values instead of from null.
         */
        private boolean uniformLength;
        private boolean optionalTail;
        private String commonPrefix;
        private String commonSuffix;
        boolean keepPrefix = true;
        boolean keepSuffix = true;
        
        boolean includeSegmentPrefix = true;
        boolean includeSegmentSuffix = true;
        
        boolean requireFullMatch = false;
        
        /**
         * When set, a segment column keeps a shared prefix only if every item contains this
         * character, and the prefix is cut right after its first occurrence.
         */
        Character separatorChar;
        
        /**
         * When true, every differing segment becomes {not-slash} without trying the substitutions.
         */
        boolean allowAnySegment = false;



        @ConstructorProperties({ "input", "sep" })
        public PatternJoiner(final Set<String> input, final String separator) {
            super();
            this.input = input;
            this.separator = separator;
        }
        
        public final String build() {
            
            // A single input is returned as it is, with no segmenting or substitution.
            if (this.input.size() == 1) {
                return this.input.iterator().next();
            }
            
            // The shared suffix is found as the shared prefix of the reversed strings and is
            // reversed back after the loop.
            for (String value : input) {
                if (commonPrefix == null) { 
                    commonPrefix = value;
                    commonSuffix = reverseString(commonPrefix);
                }
                else { 
                    commonPrefix = sharedPrefix(commonPrefix, value);
                    commonSuffix = sharedPrefix(commonSuffix, reverseString(value));
                }
            }
            
            commonSuffix = reverseString(commonSuffix);
            
            if (!keepPrefix) {
                commonPrefix = "";
            }
            
            if (!keepSuffix) {
                commonSuffix = "";
            }
            
            // Prefix and suffix can overlap in a short input: ab and abab share prefix ab and
            // suffix ab. The prefix is shortened until both fit inside every input, here to empty.
            for (String value : input) {
                if (commonPrefix.length() + commonSuffix.length() > value.length()) {
                    commonPrefix = commonPrefix.substring(0, value.length() - commonSuffix.length());
                }
            }
            
            Set<List<String>> segmented = Sets.newHashSet();
            // The separator is quoted so that . splits literally. String.split drops trailing
            // empty strings, so a middle ending in the separator yields fewer segments.
            String pattern = Pattern.quote(separator);
            
            // segments ends as the smallest segment count, so only columns that every input has
            // are compared; identical split lists collapse in the set.
            int segments = -1;
            for (String url : input) {
                List<String> split = Arrays.asList(url.substring(commonPrefix.length(), url.length() - commonSuffix.length()).split(pattern));
                segmented.add(split);
                if (segments < 0) {
                    segments = split.size();
                }
                else { 
                    segments = Math.min(segments, split.size());
                }
            }
            
            List<String> outputSegments = Lists.newArrayList();
            
            for (int j = 0; j < segments; j++) {
                // Find common segments
                String commonPrefix = null;
                String commonSuffix = null;
                
                Set<String> found = Sets.newHashSet();   
                int maxLength = -1;
                
                for (List<String> urlSegments : segmented) {
                    String item = urlSegments.get(j);
                    
                    // An item without the separator character clears the shared prefix and stops
                    // the scan, so the column gets no shared prefix.
                    if (separatorChar != null && (item.indexOf(separatorChar) < 0)) {
                        commonPrefix = "";
                        break;
                    }
                    
                    if (commonPrefix == null) {
                        commonPrefix = item;
                        commonSuffix = reverseString(commonPrefix);
                    }
                    else { 

                        commonPrefix = sharedPrefix(commonPrefix, item);
                        commonSuffix = sharedPrefix(commonSuffix, reverseString(item));
                    }
                    
                    maxLength = Math.max(maxLength, item.length());
                }
                
                commonSuffix = reverseString(commonSuffix);
                
                
                String curSeg;
                
                // maxLength equals the shared prefix length only when every item equals that
                // prefix; that identical column is written literally by the else branch.
                if (commonPrefix != null && maxLength != commonPrefix.length()) { 
                    
                    if (!includeSegmentPrefix) {
                        commonPrefix = "";
                    }
                    
                    if (!includeSegmentSuffix) {
                        commonSuffix = "";
                    }
                    
                   
                    if (separatorChar != null) {
                        // Cut the common prefix just after the separator character
                        int separatorIndex = commonPrefix.indexOf(separatorChar);
                        // Example: the shared prefix id=12 becomes id=, so the value after = is
                        // compared as a whole.
                        if (separatorIndex >= 0 && (separatorIndex + 1 <= commonPrefix.length())) {
                            commonPrefix = commonPrefix.substring(0, separatorIndex + 1);
                        }

                    }
                    
                    // The same overlap trimming as for whole strings, applied to this column.
                    for (List<String> urlSegments : segmented) {
                        String item = urlSegments.get(j);
                        if (commonPrefix.length() + commonSuffix.length() > item.length()) {
                            commonPrefix = commonPrefix.substring(0, item.length() - commonSuffix.length());
                        }
                    }
                    
                    for (List<String> urlSegments : segmented) {
                        String item = urlSegments.get(j);
                        // found collects each item's middle between the kept prefix and suffix;
                        // one distinct middle is written literally.
                        found.add(item.substring(commonPrefix.length(), item.length() - commonSuffix.length()));
                    }
                    
                    
                    if (found.size() == 1) {
                        curSeg = commonPrefix + found.iterator().next() + commonSuffix;
                    }
                    else { 
                        Set<String> top = Sets.newHashSet();
                        
                        if (!allowAnySegment) {
                            for (String item : found) {
                                top.add(substituteVariables(item));
                            }
                        }
                        else { 
                            top.add("{not-slash}");
                        }
                        
                        // An empty middle means some inputs have nothing at this point. It is
                        // removed, and unless requireFullMatch is set, it makes the resulting
                        // variable optional.
                        boolean optional = top.remove("") && !requireFullMatch;
                        
                        if (top.size() > 1) {
                            // Folds run in configured order, each a map of regex to replacement
                            // applied to every variant, and stop as soon as the variants collapse
                            // into one.
                            for (Map<String, String> map : config.getFolds()) { 
                                Set<String> newSet = Sets.newHashSet();
                                for (String val : top) {
                                     
                                    for (Map.Entry<String, String> replacement : map.entrySet()) { 
                                        val = val.replaceAll(replacement.getKey(), replacement.getValue());
                                    }
                                    
                                    newSet.add(val);
                                }
                                
                                top = newSet;
                                
                                
                                if (top.size() == 1) {
                                    break;
                                }
                            }
                            
                        }
                        
                        // Variants that still differ after all folds fall back to {not-slash}; so
                        // does a set left empty once the blank was removed.
                        String variations = "{not-slash}";
                        if (top.size() == 1) {
                            variations = top.iterator().next();
                        }
                        
                        if (optional) {
                            variations = toOptionalVariable(variations);
                        }
                        
                        
                        curSeg = commonPrefix + variations + commonSuffix;
                    }
                }
                else { 
                    curSeg = commonPrefix;
                }
                
                
                
                
                outputSegments.add(curSeg);
            }
            
            String output = Joiner.on(separator).join(outputSegments);

            
            // Check whether all inputs have the same number of segments
            Set<Integer> sizes = Sets.newHashSet(Lists.transform(Lists.newArrayList(segmented),  new Function<List<String>, Integer>() {

                @Override
                public Integer apply(List<String> input) {
                    return input.size();
                } 
                
            }));
            
            this.uniformLength = sizes.size() == 1;
            
            // Differing segment counts are rejected when requireFullMatch is set; otherwise the
            // unmatched tail becomes a variable.
            if (!this.uniformLength && this.requireFullMatch) {
                throw new IllegalArgumentException("Cannot form whole pattern");
            }
            
            // {any?} is used when some input ends at the shortest segment count, and {any}
            // otherwise.
            optionalTail = sizes.contains(segments);
            if (!this.uniformLength) {
                output += optionalTail ? "{any?}" : "{any}";
            }
            
            // These are the whole-string fields, already emptied when keepPrefix or keepSuffix is
            // false.
            return commonPrefix + output + commonSuffix;
        }

        
        /**
         * Tokenises the text with each configured substitution in map order. Matches become
         * Variable tokens, and later substitutions search only the remaining plain text, so
         * earlier ones win overlaps. The join writes each token as its name: for a substitution
         * {num} with regex [0-9]+, p12x becomes p{num}x.
         */
        private static String substituteVariables(final String val) {
            List<Object> parts = Collections.<Object>singletonList(val);

            for (Map.Entry<String, String> sub : config.getSubs().entrySet()) {
                Pattern pattern = Pattern.compile("(?i)" + sub.getValue());

                List<Object> flattened = Lists.newArrayList();

                for (Object part : parts) {
                    if (part instanceof Variable) {
                        flattened.add(part);
                    }
                    else {
                        String text = part.toString();
                        Matcher matcher = pattern.matcher(text);

                        int pos = 0;
                        while (matcher.find()) {
                            if (matcher.start() > pos) {
                                flattened.add(text.substring(pos, matcher.start()));
                            }
                            pos = matcher.end();
                            flattened.add(new Variable(sub.getKey()));
                        }

                        if (pos < text.length()) {
                            flattened.add(text.substring(pos));
                        }

                    }

                }

                parts = flattened;
            }
            
            return Joiner.on("").join(parts);
        }
        
        
        /**
         * A token for a matched substitution; its toString returns the variable name, which is
         * what the join in substituteVariables writes.
         */
        static final class Variable {
            private String name;
            
            public String toString() { 
                return name;
            }
            
            @ConstructorProperties({"var"})
            public Variable(String name) {
                super();
                
                this.name = name;
            }
            
            
            
        }


    }

    static String toOptionalVariable(final String variations) {
        // a literal cannot be made optional: it gives way to the segment's default variable
        final String variable = variations.matches("\\{[^{}]+\\}") ? variations : "{not-slash}";
        return variable.substring(0, variable.length() - 1) + "?}";
    }

    /**
     * Build a host pattern, ending in a slash, from a list of urls.
     */
    public static String fromUrlList(List<String> urls) {
        ArrayList<String> distinctNonEmpty = distinctNonEmpty(urls);
        if (distinctNonEmpty == null) {
            return null;
        }
        
        List<URL> parsed = parseUrls(distinctNonEmpty);
        
        if (parsed.size() == 0) {
            return null;
        }
        
        final Set<String> hostsOrDomains = Sets.newHashSet(Lists.transform(parsed, new Function<URL, String>() {

            @Override
            public String apply(URL url) {
                String part = url.getHost();
                if (url.getPort() > 0) {
                    part += ":" + url.getPort();
                }
                

                return part;
            }

        }));
        
        PatternJoiner joiner = new PatternJoiner(hostsOrDomains, ".");
        
        return joiner.build() + "/";
    }
}
