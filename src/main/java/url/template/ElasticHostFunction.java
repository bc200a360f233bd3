/*
 * Writes the template's search host name in place of each match, ignoring what was matched. A null
 * host name gives an empty replacement, so the tag simply disappears.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

public final class ElasticHostFunction implements Substitution {
    private UrlTemplate template;

    public ElasticHostFunction(UrlTemplate template) {
        this.template = template;
    }
    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        final String hostString = template.elasticSearchHostName;
        if (hostString == null) {
            result.append("");
        } else {
            result.append(hostString);
        }
    }
}
