package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

public final class ElasticHostFunction implements Substitution {
    private UrlTemplate outer;

    public ElasticHostFunction(UrlTemplate outer) {
        this.outer = outer;
    }
    @Override
    public final void appendSubstitution(MatchResult regexMatcher, TextBuffer stringBuilder) {
        final String hostString = outer.elasticSearchHostName;
        if (hostString == null) {
            stringBuilder.append("");
        } else {
            stringBuilder.append(hostString);
        }
    }
}
