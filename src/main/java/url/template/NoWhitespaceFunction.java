/*
 * Replaces a match with its first group after deleting every whitespace run, so text spread over
 * lines becomes one unbroken token.
 */
package url.template;

import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

public final class NoWhitespaceFunction implements Substitution {
      public NoWhitespaceFunction(UrlTemplate template) {}

      @Override
      public final void appendSubstitution(MatchResult args, TextBuffer result) {
          result.append(UrlTemplate.WHITESPACE_PATTERN.replaceAll(args.group(1), ""));
      }
}
