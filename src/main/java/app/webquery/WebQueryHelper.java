/*
 * Turns a set of example selections into an extraction made of an XPath and a regex. `extract`
 * first generalizes the selections into one XPath with `XPathBuilder`. It then passes that XPath,
 * the selections and the caller's target regex to `SelectionExtractor` under the OTHER
 * orientation, and packs both results into an immutable `Extraction`. The remaining static helpers
 * gather the per-selection XPath lists and map a detected-format string to a scraper query type.
 * The nested parameter classes are plain value holders whose `equals`, `hashCode` and `toString`
 * cover every field.
 */
package app.webquery;

import com.google.common.collect.Sets;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.Scraper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Implementation logic for building web query extractions.
 */
public class WebQueryHelper {
    /**
     * Immutable result of `extract`; the fields are package-private, so code in this package reads
     * them directly. Any of them may be null: all three are null for an empty request, and
     * `extract` always leaves `lazyImageXPath` null.
     */
    public static final class Extraction {
        /**
         * An xpath expression.
         */
        final String xPath;
        /**
         * A regex expression.
         */
        final String regExp;
        /**
         * An xpath expression which picks out the image that would be loaded
         * lazily.
         */
        final String lazyImageXPath;

        /**
         * Gives bean-aware tools the constructor parameter names in order, so a serializer can
         * build an instance through this constructor.
         */
        @java.beans.ConstructorProperties({ "xPath", "regExp",
                "lazyImageXPath" })
        public Extraction(final String xPath, final String regExp,
                final String lazyImageXPath) {
            this.xPath = xPath;
            this.regExp = regExp;
            this.lazyImageXPath = lazyImageXPath;
        }

        /**
         * Compares the three fields one by one, treating two nulls as equal. Because the class is
         * final, the `canEqual` call only confirms that the other object is an `Extraction` too,
         * which keeps the test symmetric.
         */
        @java.lang.Override
        public boolean equals(final java.lang.Object o) {
            if (o == this)
                return true;
            if (!(o instanceof Extraction))
                return false;
            final Extraction other = (Extraction) o;
            if (!other.canEqual(this))
                return false;
            final java.lang.Object this$xPath = this.xPath;
            final java.lang.Object other$xPath = other.xPath;
            if (this$xPath == null ? other$xPath != null : !this$xPath
                    .equals(other$xPath))
                return false;
            final java.lang.Object this$regExp = this.regExp;
            final java.lang.Object other$regExp = other.regExp;
            if (this$regExp == null ? other$regExp != null : !this$regExp
                    .equals(other$regExp))
                return false;
            final java.lang.Object this$lazyImageXPath = this.lazyImageXPath;
            final java.lang.Object other$lazyImageXPath = other.lazyImageXPath;
            if (this$lazyImageXPath == null ? other$lazyImageXPath != null
                    : !this$lazyImageXPath.equals(other$lazyImageXPath))
                return false;
            return true;
        }

        /**
         * Folds the three field hashes with multiplier 59, a null field adding 0, so equal objects
         * always hash alike. With all fields null: `1*59 = 59`, then `59*59 = 3481`, then `3481*59
         * = 205379`.
         */
        @java.lang.Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $xPath = this.xPath;
            result = result * PRIME + ($xPath == null ? 0 : $xPath.hashCode());
            final java.lang.Object $regExp = this.regExp;
            result = result * PRIME + ($regExp == null ? 0 : $regExp.hashCode());
            final java.lang.Object $lazyImageXPath = this.lazyImageXPath;
            result = result * PRIME + ($lazyImageXPath == null ? 0
                    : $lazyImageXPath.hashCode());
            return result;
        }

        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof Extraction;
        }

        @java.lang.Override
        public java.lang.String toString() {
            return "WebQueryHelper.Extraction(xPath=" + this.xPath
                    + ", regExp=" + this.regExp + ", lazyImageXPath="
                    + this.lazyImageXPath + ")";
        }
    }

    /**
     * Picks how `SelectionExtractor` builds its regex. ROW uses the HTML token strategy with
     * lookbehind on and no generalization. COLUMN uses plain text, and turns on lookbehind instead
     * of generalizing only when two examples have the same text. OTHER uses plain text and always
     * generalizes. For OTHER the trimmed before and after are kept even when blank, and one match
     * is enough (`minCount` 1 instead of 2).
     */
    public enum Orientation {
        OTHER,
        COLUMN,
        ROW
    }

    /**
     * The examples are copied into a hash set, so duplicate selections count once. A request with
     * no examples yields an all-null `Extraction` without touching the extractor.
     */
    public static Extraction extract(final UnionExtractionParameter extractionRequest) {
        final Set<Selection> selections = Sets.newHashSet(extractionRequest.examples);

        if (selections == null || selections.size() == 0) {
            return new Extraction(null, null, null);
        }

        // The same generalized XPath is both returned to the caller and used by the extractor as
        // the query run against each selection's result HTML to find the top-level nodes that
        // selections get expanded to.
        final String queryText = XPathBuilder.generalizeSelections(selections);
        final SelectionExtractor extractor = new SelectionExtractor();
        // OTHER is always passed here, so `buildExtraction` runs with `noSearch` true and
        // plain-text tokens. The result can be null when no target regex is given and no selection
        // has a before or after, or when generation fails with a `ConfigException`. In that case
        // the `Extraction` still carries the XPath.
        final String regexExpr = extractor.extract(queryText, selections,
                WebQueryHelper.Orientation.OTHER, extractionRequest.targetRegexp);
        return new WebQueryHelper.Extraction(queryText, regexExpr, null);
    }

    /**
     * @param selections
     *            the selections to read from
     * @return the xpaths of each selection that has them.
     */
    static List<List<String>> collectXpaths(
            Collection<Selection> selections) {
        // Selections whose XPath list is null are skipped, so the result can be shorter than the
        // input and its positions need not line up with the input order. The selection's own list
        // is added, not a copy.
        final List<List<String>> xpaths = new ArrayList<>();
        for (final Selection selection : selections) {
            if (selection.getXpaths() != null) {
                xpaths.add(selection.getXpaths());
            }
        }
        return xpaths;
    }

    /**
     * @param selections
     *            the selections to read from
     * @return the lazy image xpaths of each selection that has them.
     */
    static List<List<String>> collectLazyImageXPaths(
            final Collection<Selection> selections) {
        // Works like `collectXpaths` but on the lazy-image XPath lists: null lists are skipped,
        // and an empty input gives an empty result.
        final List<List<String>> xpaths = new ArrayList<>();
        for (final Selection selection : selections) {
            if (selection.getLazyImageXPaths() != null) {
                xpaths.add(selection.getLazyImageXPaths());
            }
        }
        return xpaths;
    }

    /**
     * Prefix matching is case-sensitive and HTML is the fallback. For example, null gives HTML,
     * "json-api" gives JSON, "xml-feed" gives XML, and "JSON-api" or "csv" gives HTML.
     */
    public static Scraper.QueryType queryTypeOf(
            final String detectedFormat) {
        if (detectedFormat == null) {
            return Scraper.QueryType.HTML;
        } else if (detectedFormat.startsWith("json-")) {
            return Scraper.QueryType.JSON;
        } else if (detectedFormat.startsWith("xml-")) {
            return Scraper.QueryType.XML;
        }
        return Scraper.QueryType.HTML;
    }

    /**
     * Input to `extract`: the example selections and an optional regex the user wants matched.
     * When generation fails, that regex is returned as the result, and when it is null the OTHER
     * orientation uses all targets.
     */
    public static final class UnionExtractionParameter {
        final Collection<Selection> examples;
        final String targetRegexp;

        @java.beans.ConstructorProperties({ "examples", "targetRegexp" })
        public UnionExtractionParameter(
                final Collection<Selection> examples, final String targetRegexp) {
            this.examples = examples;
            this.targetRegexp = targetRegexp;
        }

        /**
         * Compares `examples` with the collection's own `equals` and `targetRegexp` as a string,
         * two nulls counting as equal; `canEqual` keeps the test symmetric.
         */
        @Override
        public boolean equals(final java.lang.Object o) {
            if (o == this)
                return true;
            if (!(o instanceof UnionExtractionParameter))
                return false;
            final UnionExtractionParameter other = (UnionExtractionParameter) o;
            if (!other.canEqual(this))
                return false;
            final java.lang.Object this$examples = this.examples;
            final java.lang.Object other$examples = other.examples;
            if (this$examples == null ? other$examples != null : !this$examples
                    .equals(other$examples))
                return false;
            final java.lang.Object this$targetRegexp = this.targetRegexp;
            final java.lang.Object other$targetRegexp = other.targetRegexp;
            if (this$targetRegexp == null ? other$targetRegexp != null
                    : !this$targetRegexp.equals(other$targetRegexp))
                return false;
            return true;
        }

        /**
         * Uses the same 59-multiplier fold as `Extraction`, so two null fields give `1*59*59 =
         * 3481`.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $examples = this.examples;
            result = result * PRIME + ($examples == null ? 0 : $examples
                    .hashCode());
            final java.lang.Object $targetRegexp = this.targetRegexp;
            result = result * PRIME + ($targetRegexp == null ? 0
                    : $targetRegexp.hashCode());
            return result;
        }

        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof UnionExtractionParameter;
        }

        @Override
        public java.lang.String toString() {
            return "WebQueryHelper.GetUnionExtractionParameter(examples="
                    + this.examples + ", targetRegexp=" + this.targetRegexp
                    + ")";
        }
    }

    /**
     * Value holder of a results regex, field examples and a field regex; the deprecated
     * `resultRegExp` still takes part in `equals`, `hashCode` and `toString`.
     */
    public static final class MultipleResultsFieldExtractionParameter {
        @Deprecated
        private String resultRegExp;
        Collection<Selection> examples;
        String regExp;

        @java.beans.ConstructorProperties({ "resultRegExp", "examples",
                "regExp" })
        public MultipleResultsFieldExtractionParameter(
                final String resultRegExp,
                final Collection<Selection> examples, final String regExp) {
            this.resultRegExp = resultRegExp;
            this.examples = examples;
            this.regExp = regExp;
        }

        /**
         * Leaves all three fields null. Two such instances are equal and both hash to 205379, the
         * three-null fold.
         */
        public MultipleResultsFieldExtractionParameter() {
        }

        /**
         * Checks `resultRegExp`, then `examples`, then `regExp`, and stops at the first
         * difference; null matches only null.
         */
        @Override
        public boolean equals(final java.lang.Object o) {
            if (o == this)
                return true;
            if (!(o instanceof MultipleResultsFieldExtractionParameter))
                return false;
            final MultipleResultsFieldExtractionParameter other = (MultipleResultsFieldExtractionParameter) o;
            if (!other.canEqual(this))
                return false;
            final java.lang.Object this$resultRegExp = this.resultRegExp;
            final java.lang.Object other$resultRegExp = other.resultRegExp;
            if (this$resultRegExp == null ? other$resultRegExp != null
                    : !this$resultRegExp.equals(other$resultRegExp))
                return false;
            final java.lang.Object this$examples = this.examples;
            final java.lang.Object other$examples = other.examples;
            if (this$examples == null ? other$examples != null : !this$examples
                    .equals(other$examples))
                return false;
            final java.lang.Object this$regExp = this.regExp;
            final java.lang.Object other$regExp = other.regExp;
            if (this$regExp == null ? other$regExp != null : !this$regExp
                    .equals(other$regExp))
                return false;
            return true;
        }

        /**
         * Folds `resultRegExp`, `examples` and `regExp` in that order with multiplier 59, a null
         * adding 0, in step with `equals`.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $resultRegExp = this.resultRegExp;
            result = result * PRIME + ($resultRegExp == null ? 0
                    : $resultRegExp.hashCode());
            final java.lang.Object $examples = this.examples;
            result = result * PRIME + ($examples == null ? 0 : $examples
                    .hashCode());
            final java.lang.Object $regExp = this.regExp;
            result = result * PRIME + ($regExp == null ? 0 : $regExp.hashCode());
            return result;
        }

        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof MultipleResultsFieldExtractionParameter;
        }

        @Override
        public java.lang.String toString() {
            return "WebQueryHelper.MultipleResultsFieldExtractionParameter(resultRegExp="
                    + this.resultRegExp
                    + ", examples="
                    + this.examples
                    + ", regExp=" + this.regExp + ")";
        }
    }

    /**
     * Value holder of four selection sets: the examples plus the error, no-results and
     * results-count samples. Only `examples` is package-visible; the other three are private.
     */
    public static final class ResultExtractionParameter {
        Set<Selection> examples;
        private Set<Selection> errorExamples;
        private Set<Selection> noResults;
        private Set<Selection> resultsCount;

        @java.beans.ConstructorProperties({ "examples", "errorExamples",
                "noResults", "resultsCount" })
        public ResultExtractionParameter(
                final Set<Selection> examples,
                final Set<Selection> errorExamples,
                final Set<Selection> noResults,
                final Set<Selection> resultsCount) {
            this.examples = examples;
            this.errorExamples = errorExamples;
            this.noResults = noResults;
            this.resultsCount = resultsCount;
        }

        /**
         * Leaves all four sets null; such an instance hashes to `205379*59 = 12117361`.
         */
        public ResultExtractionParameter() {
        }

        /**
         * All four sets must match by their own `equals`, with null matching only null, for two
         * instances to be equal.
         */
        @Override
        public boolean equals(final java.lang.Object o) {
            if (o == this)
                return true;
            if (!(o instanceof ResultExtractionParameter))
                return false;
            final ResultExtractionParameter other = (ResultExtractionParameter) o;
            if (!other.canEqual(this))
                return false;
            final java.lang.Object this$examples = this.examples;
            final java.lang.Object other$examples = other.examples;
            if (this$examples == null ? other$examples != null : !this$examples
                    .equals(other$examples))
                return false;
            final java.lang.Object this$errorExamples = this.errorExamples;
            final java.lang.Object other$errorExamples = other.errorExamples;
            if (this$errorExamples == null ? other$errorExamples != null
                    : !this$errorExamples.equals(other$errorExamples))
                return false;
            final java.lang.Object this$noResults = this.noResults;
            final java.lang.Object other$noResults = other.noResults;
            if (this$noResults == null ? other$noResults != null : !this$noResults
                    .equals(other$noResults))
                return false;
            final java.lang.Object this$resultsCount = this.resultsCount;
            final java.lang.Object other$resultsCount = other.resultsCount;
            if (this$resultsCount == null ? other$resultsCount != null
                    : !this$resultsCount.equals(other$resultsCount))
                return false;
            return true;
        }

        /**
         * Folds the four set hashes in declaration order with multiplier 59, so swapping, for
         * example, `noResults` and `resultsCount` between two instances usually changes the hash
         * even though the same sets are present.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final java.lang.Object $examples = this.examples;
            result = result * PRIME + ($examples == null ? 0 : $examples
                    .hashCode());
            final java.lang.Object $errorExamples = this.errorExamples;
            result = result * PRIME + ($errorExamples == null ? 0
                    : $errorExamples.hashCode());
            final java.lang.Object $noResults = this.noResults;
            result = result * PRIME + ($noResults == null ? 0 : $noResults
                    .hashCode());
            final java.lang.Object $resultsCount = this.resultsCount;
            result = result * PRIME + ($resultsCount == null ? 0 : $resultsCount
                    .hashCode());
            return result;
        }

        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof ResultExtractionParameter;
        }

        @Override
        public java.lang.String toString() {
            return "WebQueryHelper.GetResultExtractionParameter(examples="
                    + this.examples + ", errorExamples=" + this.errorExamples
                    + ", noResults=" + this.noResults + ", resultsCount="
                    + this.resultsCount + ")";
        }
    }
}
