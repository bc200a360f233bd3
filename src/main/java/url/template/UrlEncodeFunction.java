package url.template;

import api.ElementNode;

import codec.Codec;

public final class UrlEncodeFunction implements ElementNode {
    public UrlEncodeFunction(UrlTemplate outer) {}

    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        result.setText(Codec.urlEncode(args.getCharAt(1)));
    }
}
