package url.template;

import api.ElementNode;

import codec.Codec;

import java.util.List;

public final class FormattedInputFunction implements ElementNode {
    private UrlTemplate outer;

    public FormattedInputFunction(UrlTemplate outer) {
        this.outer = outer;
    }
    @Override
    public final void swapChildren(ElementNode args, ElementNode result) {
        final String name = args.getCharAt(1);
        final String defaultValue = args.getSize() > 1 ? args.getCharAt(2) : "";
        final String format = args.getSize() > 2 ? args.getCharAt(3) : null;
        Object value = outer.input.get(name);
        if (value != null) {
            if (value instanceof List<?>) {
                final List<?> list = (List<?>) value;
                final Object formatted = UrlTemplate.formatValue(list.get(0), format);
                result.setText(Codec.urlEncode(formatted.toString()));
            } else {
                value = UrlTemplate.formatValue(value, format);
                result.setText(Codec.urlEncode(value.toString()));
            }
        } else {
            if (defaultValue != null && !defaultValue.isEmpty()) {
                result.setText(defaultValue);
            }
        }
    }
}
