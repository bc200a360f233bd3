/*
 * Replaces a match with its first group upper-cased in the default locale; the template is
 * ignored.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

public final class UpperCaseFunction implements Substitution {
    public UpperCaseFunction(UrlTemplate template) {}

    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        result.append(args.group(1).toUpperCase());
    }
}
