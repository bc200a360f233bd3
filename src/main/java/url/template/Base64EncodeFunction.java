/*
 * Replaces a match with the Base64 encoding of its first group's bytes, taken in the platform
 * default charset. The template argument is unused.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;

public final class Base64EncodeFunction implements Substitution {
    public Base64EncodeFunction(UrlTemplate template) {}

    @Override
    public final void appendSubstitution(MatchResult args, TextBuffer result) {
        result.append(new String(Codec.base64Encode(args.group(1).getBytes())));
    }
}
