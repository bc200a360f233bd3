package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;

import app.json.JsonCodec;

public final class Base64DecodeFunction implements Substitution {
    private UrlTemplate outer;

    public Base64DecodeFunction(UrlTemplate outer) {
        this.outer = outer;
    }
    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        final String name = args.group(1);
        final String d = args.group(2);
        final String format = args.group(3);
        Object value = outer.input.get(name);
        if (value == null) {
            try {
                value = (d == null) ? null : UrlTemplate.formatter.parse(Codec.base64Decode(d));
            }
            catch (Exception err) {
                // an unparseable default leaves the value unset
            }
        }
        value = UrlTemplate.formatValue(value, format);
        result.append(UrlTemplate.formatter.toJson(value));
    }
}
