/*
 * Replaces a match with the named input, date-formatted when a format is given and then
 * URL-encoded, or with the default when the input is absent.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;

import java.util.List;

public final class FormattedInputFunction implements Substitution {
    private UrlTemplate template;

    public FormattedInputFunction(UrlTemplate template) {
        this.template = template;
    }
    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        final String name = args.group(1);
        // The groupCount checks allow patterns with fewer groups. Without group 2 the default is
        // empty; without group 3 the format is null, and formatValue leaves the value unchanged.
        final String defaultValue = args.groupCount() > 1 ? args.group(2) : "";
        final String format = args.groupCount() > 2 ? args.group(3) : null;
        Object value = template.input.get(name);
        if (value != null) {
            // Only a list's first element is used; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            if (value instanceof List<?>) {
                final List<?> list = (List<?>) value;
                final Object formatted = UrlTemplate.formatValue(list.get(0), format);
                result.append(Codec.urlEncode(formatted.toString()));
            } else {
                value = UrlTemplate.formatValue(value, format);
                result.append(Codec.urlEncode(value.toString()));
            }
        } else {
            if (defaultValue != null && !defaultValue.isEmpty()) {
                result.append(defaultValue);
            }
        }
    }
}
