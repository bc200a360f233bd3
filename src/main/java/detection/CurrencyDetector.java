/*
 * Detects currency amounts in a DOM node by loading the regular expressions that FormatResolver
 * gives for the CURRENCY type into its RegexPropertyDetector base.
 */
package detection;

import app.scraper.FormatResolver;

import com.syvifen.scraper.data.DataType;

import java.util.Arrays;
import java.util.HashSet;

import org.w3c.dom.Node;

public final class CurrencyDetector extends RegexPropertyDetector {
    private static final HashSet<String> CURRENCY_TYPES = new HashSet<String>(Arrays.asList(FormatResolver.regexFor(DataType.Type.CURRENCY)));

    /**
     * Finds currency values in the dom element
     */
    public CurrencyDetector(Node dom) {
        super(dom);
        this.setPatterns(CURRENCY_TYPES);
    }
}
