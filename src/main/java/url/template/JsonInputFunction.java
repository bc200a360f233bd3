/*
 * Writes the named input as JSON text. An absent input takes the default in group 2,
 * Base64-decoded and parsed as JSON, and group 3 can date-format the value before it is
 * serialised.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;

public final class JsonInputFunction implements Substitution {
    private UrlTemplate template;

    public JsonInputFunction(UrlTemplate template) {
        this.template = template;
    }
    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        final String name = args.group(1);
        final String defaultValue = args.group(2);
        final String format = args.group(3);
        Object value = template.input.get(name);
        if (value == null) {
            try {
                value = (defaultValue == null) ? null : UrlTemplate.json.parse(Codec.base64Decode(defaultValue));
            }
            catch (Exception err) {
                // an unparseable default leaves the value unset
            }
        }
        // A null value, left by no input and no usable default, still passes through formatValue
        // and toJson.
        value = UrlTemplate.formatValue(value, format);
        result.append(UrlTemplate.json.toJson(value));
    }
}
