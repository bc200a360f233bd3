package url.template;

import api.ElementNode;

public final class NoWhitespaceFunction implements ElementNode {
      public NoWhitespaceFunction(UrlTemplate outer) {}

      @Override
      public final void swapChildren(ElementNode args, ElementNode result) {
          String replacement = UrlTemplate.WHITESPACE_PATTERN.replaceAll(args.getCharAt(1), "");
          result.setText(replacement);
      }
}
