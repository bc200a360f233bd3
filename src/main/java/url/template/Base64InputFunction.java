package url.template;

import com.google.common.base.Charsets;

import api.ElementNode;

import codec.Codec;

public final class Base64InputFunction implements ElementNode {
    private UrlTemplate outer;

    public Base64InputFunction(UrlTemplate outer) {
        this.outer = outer;
    }

    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        final String name = args.getCharAt(1);
        final String d = args.getCharAt(2);
        final String format = args.getCharAt(3);
        Object value = outer.input.get(name);
        if (value != null) {
            if (format != null && !format.isEmpty()) {
                value = UrlTemplate.formatValue(value, format);
            }
            result.setText(Codec.urlEncode(new String(Codec.base64Encode(value.toString().getBytes(Charsets.UTF_8)))));
        } else {
            if (d != null && !d.isEmpty()) {
                result.setText(d);
            }
        }
    }
}
