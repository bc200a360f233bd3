package url.template;

import api.ElementNode;

public final class UpperCaseFunction implements ElementNode {
    public UpperCaseFunction(UrlTemplate outer) {}

    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        result.setText(args.getCharAt(1).toUpperCase());
    }
}
