/*
 * Substitutes the plain toString of the input named by group 1, with no encoding or formatting; an
 * absent input appends args.toString() instead.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

public final class InputValueFunction implements Substitution {
    private UrlTemplate template;

    public InputValueFunction(UrlTemplate template) {
        this.template = template;
    }

    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        final Object value = template.input.get(args.group(1));
        if (value != null) {
            result.append(value.toString());
        } else {
            result.append(args.toString());
        }
    }
}
