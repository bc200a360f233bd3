/*
 * Rewrites a column-relative XPath that picks a table cell by number into one that names the
 * column after a property, when the configuration holds a dynamic XPath for that column number.
 * convert first gathers column-number-to-expression mappings, preferring the checked dynamic
 * XPaths (the ones TableScraperBuilder records) over the plain dynamic map. It then widens a
 * leading td or th step and swaps the numeric predicate that follows the configured data column
 * XPath for "[{property}]". DynamicXPathContainer carries the rewritten path and the
 * property-to-expression entry back to the caller.
 */
package dormerel;

import app.regex.RegexMatcher;
import app.regex.RegexPattern;
import app.regex.PatternReplacer;

import app.regex.PatternCache;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;

import java.util.HashMap;
import java.util.Map;

public class DynamicXPathConverter
{
    private final AutoDataContainerConfiguration configuration;

    public DynamicXPathConverter(AutoDataContainerConfiguration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Returns null when neither map is present, when the input path is null, or when the column
     * number does not fit an int. Otherwise it returns a container whose xpath stays null and
     * whose map stays empty if no known column number was found.
     */
    public final DynamicXPathContainer convert(String dataColumnReplacement,
                                               String property)
    {
        Map replacements;
        // Only the replacement expression of each checked entry is kept, under the same key as in
        // the configuration.
        if (this.configuration.getCheckedDynamicXPaths() != null && dataColumnReplacement != null) {
            replacements = new HashMap();
            for (Map.Entry entry : this.configuration
                    .getCheckedDynamicXPaths().entrySet()) {
                replacements.put(entry.getKey(),
                        ((DynamicScraperPipelineStageConfig.DynamicXPath) entry
                                .getValue()).getReplacement());
            }
        } else if (this.configuration
                .getDynamicXPaths() != null &&
                dataColumnReplacement != null) {
            replacements = this.configuration.getDynamicXPaths();
        } else {
            return null;
        }
        dataColumnReplacement =
                PatternCache.compile("^./t[dh]")
                        .matcher(dataColumnReplacement,
                        PatternCache.iterationLimit())
                .replaceFirst("./*[self::th or self::td]");
        DynamicXPathContainer container = new DynamicXPathContainer();
        // Only paths that begin with the configured data column XPath are rewritten.
        if (dataColumnReplacement
                .indexOf(this.configuration.getDataColumnXPath()) == 0) {
            // The lookbehind on the quoted data column XPath means only a bracketed number
            // directly after that literal text is read as the column number.
            RegexPattern pattern = new RegexPattern("(?<=" +
                    RegexPattern
                            .quote(this.configuration
                                    .getDataColumnXPath()) +
                    ")\\[(\\d+)\\]");
            RegexMatcher matcher = pattern.matcher(dataColumnReplacement);
            if (matcher.find()) {
                try {
                    int columnId = Integer.parseInt(matcher.group(1));
                    // Keys are looked up as Integer, so a map keyed by any other type never
                    // matches and the container stays empty.
                    if (replacements.containsKey(Integer.valueOf(columnId))) {
                        String replacement = (String) replacements
                                .get(Integer.valueOf(columnId));
                        container
                                .dynamicXPaths
                                .put(property,
                                        replacement);
                        PatternReplacer replacer = new PatternReplacer(pattern,
                                "[{" + property + "}]");
                        container.xpath = replacer
                                .replace(dataColumnReplacement);
                    }
                } catch (NumberFormatException e) {
                    // A digit run too long for an int ends the conversion with null rather than an
                    // empty container.
                    return null;
                }
            }
        }
        return container;
    }

    /**
     * xpath holds the rewritten path, and dynamicXPaths maps the property to its replacement
     * expression.
     */
    public static final class DynamicXPathContainer
    {
       public String xpath;
        public Map<String, String> dynamicXPaths;
        /**
         * This map starts empty, and within this class it is read only by equals, hashCode and
         * toString.
         */
        private Map<String, DynamicScraperPipelineStageConfig.DynamicXPath> checkedDynamicXPaths;

       public DynamicXPathContainer()
       {
           this.dynamicXPaths = new HashMap();
           this.checkedDynamicXPaths = new HashMap();
       }

        /**
         * Equality covers all three fields, each compared null-safely with equals.
         */
        @Override
        public final boolean equals(Object obj)
        {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof DynamicXPathContainer)) {
                return false;
            } else {
                DynamicXPathContainer another = (DynamicXPathContainer) obj;
                if (!(this instanceof DynamicXPathContainer)) {
                    return false;
                } else {
                    String theXPath = this.xpath;
                    String anotherXPath = another.xpath;
                    if (theXPath == null ? anotherXPath != null :
                            !theXPath.equals(anotherXPath)) {
                        return false;
                    } else {
                        Map theDynamicXPaths = this.dynamicXPaths;
                        Map anotherDynamicXPaths = another.dynamicXPaths;
                        if (theDynamicXPaths == null ? anotherDynamicXPaths != null :
                                !theDynamicXPaths.equals(anotherDynamicXPaths)) {
                            return false;
                        } else {
                            Map theCheckedXPaths = this.checkedDynamicXPaths;
                            Map anotherCheckedXPaths = another.checkedDynamicXPaths;
                            return !(theCheckedXPaths == null ? anotherCheckedXPaths != null :
                                    !theCheckedXPaths.equals(anotherCheckedXPaths));
                        }
                    }
                }
            }
        }

        @Override
        public final int hashCode()
        {
            String theXPath = this.xpath;
            // Combines the same three fields with multiplier 59, with null counting as 0, which
            // keeps it consistent with equals.
            int hashCode = 59 + (theXPath == null ? 0 : theXPath.hashCode());
            Map theDynamicXPaths = this.dynamicXPaths;
            hashCode = hashCode * 59 + (theDynamicXPaths == null ? 0 : theDynamicXPaths.hashCode());
            Map theCheckedXPaths = this.checkedDynamicXPaths;
            return hashCode * 59 + (theCheckedXPaths == null ? 0 : theCheckedXPaths.hashCode());
        }

        @Override
        public final String toString()
        {
            StringBuilder stringbuilder = new StringBuilder("DynamicXPathConverter.DynamicXPathContainer(xpath=");

            stringbuilder = stringbuilder.append(xpath).append(", dynamicXPaths=");

            stringbuilder = stringbuilder.append(dynamicXPaths).append(", checkedDynamicXPaths=");

            return stringbuilder.append(checkedDynamicXPaths).append(")").toString();
        }
    }
}
