package url.template;

import com.google.common.base.Charsets;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;

public final class Base64InputFunction implements Substitution {
    private UrlTemplate outer;

    public Base64InputFunction(UrlTemplate outer) {
        this.outer = outer;
    }

    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        final String name = args.group(1);
        final String d = args.group(2);
        final String format = args.group(3);
        Object value = outer.input.get(name);
        if (value != null) {
            if (format != null && !format.isEmpty()) {
                value = UrlTemplate.formatValue(value, format);
            }
            result.append(Codec.urlEncode(new String(Codec.base64Encode(value.toString().getBytes(Charsets.UTF_8)))));
        } else {
            if (d != null && !d.isEmpty()) {
                result.append(d);
            }
        }
    }
}
