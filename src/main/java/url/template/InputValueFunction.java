package url.template;

import api.ElementNode;

public final class InputValueFunction implements ElementNode {
    private UrlTemplate outer;

    public InputValueFunction(UrlTemplate outer) {
        this.outer = outer;
    }

    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        final Object value = outer.input.get(args.getCharAt(1));
        if (value != null) {
            result.setText(value.toString());
        } else {
            result.setText(args.toString());
        }
    }
}
