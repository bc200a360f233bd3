package url.template;

import api.ElementNode;

public final class LowerCaseFunction implements ElementNode {
    public LowerCaseFunction(UrlTemplate outer) {}

    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        result.setText(args.getCharAt(1).toLowerCase());
    }
}
