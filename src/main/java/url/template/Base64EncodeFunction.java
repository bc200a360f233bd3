package url.template;

import api.ElementNode;

import codec.Codec;

public final class Base64EncodeFunction implements ElementNode {
    public Base64EncodeFunction(UrlTemplate outer) {}

    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        result.setText(new String(Codec.base64Encode(args.getCharAt(1).getBytes())));
    }
}
