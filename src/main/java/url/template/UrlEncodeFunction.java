/*
 * Replaces a match with its first group passed through Codec.urlEncode; the template argument is
 * unused.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;

public final class UrlEncodeFunction implements Substitution {
    public UrlEncodeFunction(UrlTemplate template) {}

    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        result.append(Codec.urlEncode(args.group(1)));
    }
}
