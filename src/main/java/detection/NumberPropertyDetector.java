/*
 * Detects numbers in a DOM node using the regexes FormatResolver gives for DOUBLE. Each base match
 * is rewrapped as a DetectedNumberProperty that carries a guessed locale. The locale depends on
 * which decimal separator appears last in the matched HTML of the first selection.
 */
package detection;

import app.scraper.FormatResolver;

import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.w3c.dom.Node;

public final class NumberPropertyDetector extends RegexPropertyDetector {
    /**
     * Finds instances of various numeric values in the dom element
     */
    public NumberPropertyDetector(Node dom) {
        super(dom);
        this.setPatterns(new HashSet<String>(Arrays.asList(FormatResolver.regexFor(DataType.Type.DOUBLE))));
    }

    @Override
    public List<DetectedProperty> findMatches(Node dom) {
        List<DetectedProperty> properties = new ArrayList<>();
        for (DetectedProperty property : super.findMatches(dom)) {
            List<Selection> selections = property.selections;
            // Only the first selection decides the locale.
            Selection selection = selections.get(0);
            // Example: in 1,234.56 the last dot comes after the last comma, giving ENGLISH.
            // 1.234,56 and 1,000 give FRANCE, and 1234 has neither separator, giving a null
            // locale.
            int lastDot = selection.getSelectedHTML().contains(".") ? selection.getSelectedHTML()
                    .lastIndexOf('.') : -1;
            int lastComma = selection.getSelectedHTML().contains(",") ? selection
                    .getSelectedHTML().lastIndexOf(',') : -1;
            Locale locale;
            if (lastDot == -1 && lastComma == -1) {
                locale = null;
            } else if (lastDot == Math.max(lastDot, lastComma)) {
                locale = Locale.ENGLISH;
            } else {
                locale = Locale.FRANCE;
            }
            properties
                    .add(new DetectedNumberProperty(property.node, property.format, property.regex,
                            locale, property.selections, property.entireColumn));
        }
        return properties;
    }

    @ToString(callSuper = true)
    @EqualsAndHashCode(callSuper = true)
    static final class DetectedNumberProperty extends DetectedProperty {
        Locale locale;

        public DetectedNumberProperty(Node node, String format, String regex,
                Locale locale, List<Selection> selections, boolean entireColumn) {
            super(node, format, regex, selections, entireColumn);
            this.locale = locale;
        }
    }
}
