/*
 * Replaces a match with its first group lower-cased in the default locale; the template is
 * ignored.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

public final class LowerCaseFunction implements Substitution {
    public LowerCaseFunction(UrlTemplate template) {}

    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        result.append(args.group(1).toLowerCase());
    }
}
