/*
 * Looks up the input named by group 1 and writes it Base64-encoded from UTF-8 bytes, then
 * URL-encoded so the Base64 characters survive in a URL. Group 2 is a default, and group 3 is an
 * optional date format applied before encoding.
 */
package url.template;

import com.google.common.base.Charsets;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;

public final class Base64InputFunction implements Substitution {
    private UrlTemplate template;

    public Base64InputFunction(UrlTemplate template) {
        this.template = template;
    }

    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        final String name = args.group(1);
        final String defaultValue = args.group(2);
        final String format = args.group(3);
        Object value = template.input.get(name);
        if (value != null) {
            if (format != null && !format.isEmpty()) {
                value = UrlTemplate.formatValue(value, format);
            }
            result.append(Codec.urlEncode(new String(Codec.base64Encode(value.toString().getBytes(Charsets.UTF_8)))));
        } else {
            // A missing input falls back to the default verbatim, without any encoding; with no
            // default, nothing is appended.
            if (defaultValue != null && !defaultValue.isEmpty()) {
                result.append(defaultValue);
            }
        }
    }
}
