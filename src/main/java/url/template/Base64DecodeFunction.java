package url.template;

import api.ElementNode;

import codec.Codec;

import app.json.JsonCodec;

public final class Base64DecodeFunction implements ElementNode {
    private UrlTemplate outer;

    public Base64DecodeFunction(UrlTemplate outer) {
        this.outer = outer;
    }
    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        final String name = args.getCharAt(1);
        final String d = args.getCharAt(2);
        final String format = args.getCharAt(3);
        Object value = outer.input.get(name);
        if (value == null) {
            try {
                value = (d == null) ? null : UrlTemplate.formatter.parse(Codec.base64Decode(d));
            }
            catch (JsonCodec.CodecException err) {
                // an unparseable default leaves the value unset
            }
        }
        value = UrlTemplate.formatValue(value, format);
        result.setText(UrlTemplate.formatter.toJson(value));
    }
}
