package url.template;

import api.ElementNode;

public final class ElasticHostFunction implements ElementNode {
    private UrlTemplate outer;

    public ElasticHostFunction(UrlTemplate outer) {
        this.outer = outer;
    }
    @Override
    public final void swapChildren(ElementNode regexMatcher, ElementNode stringBuilder) {
        final String hostString = outer.elasticSearchHostName;
        if (hostString == null) {
            stringBuilder.setText("");
        } else {
            stringBuilder.setText(hostString);
        }
    }
}
