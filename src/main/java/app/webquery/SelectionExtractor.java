package app.webquery;

import app.json.JsonCodec;
import app.webquery.WebQueryHelper.Orientation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.syvifen.builder.data.Selection;

import html.HtmlSerializer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import markup.tokens.HtmlStrategy;
import markup.tokens.PlainTextStrategy;
import markup.tokens.RegExpGenerator;
import markup.tokens.RegExpGenerator.Example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.regex.RegexPattern;

import xml.dom.XmlDocuments;

import xpath.XPathCompiler;

/**
 * Turns a set of user selections into one regexp extraction. Each selection is first widened to
 * the node matched by the query XPath, and the regexp is then generated from the widened before,
 * selected and after HTML.
 */
public class SelectionExtractor {
  private static final Logger log = LoggerFactory.getLogger(SelectionExtractor.class);
  private static final XPathCompiler xpathCompiler = new XPathCompiler();
  private static final JsonCodec jsonCodec = new JsonCodec();
  private static final RegexPattern whitespacePattern = new RegexPattern("\\s+");
  private static final RegexPattern tagPattern = new RegexPattern("<.*?>");

  /**
   * The main entry point.
   */
  public final String extract(
      String queryText,
      Set<Selection> selectionSet,
      WebQueryHelper.Orientation type,
      String targetRegexp
      ) {
    // expandSelection returns deep copies, so the caller's selections are never changed here.
    Set<Selection> selections = Sets.newHashSet();

    // expand all selections to their ancestor columns/rows which have the same
    // XPath.
    for (Selection selection : selectionSet) {
      selections.add(expandSelection(queryText, selection, type));
    }

    // If there is no second selected value (in either before or after) to
    // consider,
    // there is nothing to search for.
    if (targetRegexp == null) {
      // The check is skipped when a target regexp is given, so generation then goes ahead even if
      // every before and after is empty.
      boolean foundSecondSelectedValue = false;
      for (Selection selection : selections) {
        if (selection.getBefore() != null && !selection.getBefore().isEmpty()) {
          foundSecondSelectedValue = true;
          break;
        }
        if (selection.getAfter() != null && !selection.getAfter().isEmpty()) {
          foundSecondSelectedValue = true;
          break;
        }
      }
      if (!foundSecondSelectedValue) {
        // On columns, if there is no second selected value, fall back to an
        // extraction of the single value per search result.
        if (type == WebQueryHelper.Orientation.COLUMN) {
          // Only COLUMN has this fallback; ROW and OTHER give null when there is no context to
          // search on.
          return extractUnique(selections, queryText);
        } else {
          return null;
        }
      }
    }

    try {
      // OTHER runs with noSearch set. A ConfigException, raised when nothing could be generated,
      // becomes a null result.
      return buildExtraction(selections, type, targetRegexp, type == WebQueryHelper.Orientation.OTHER);
    } catch (ConfigException e) {
      return null;
    }
  }

  /**
   * If there is just one row returned for any search result, then return an
   * extraction which selects just from one row on a results page.
   */
  @SneakyThrows
  private String extractUnique(Set<Selection> selections, String queryText) {
    // Selections are grouped by the result page they came from, so pages holding several
    // selections can be skipped.
    Multimap<String, Selection> selectionsByResultHTML = ArrayListMultimap.create();
    for (Selection selection : selections) {
      selectionsByResultHTML.put(selection.getResultHTML(), selection);
    }

    // Returns on the first page that qualifies, but the extraction is built from all selections,
    // not just that page's.
    for (Map.Entry<String, Collection<Selection>> entry : selectionsByResultHTML.asMap().entrySet()) {
      if (entry.getValue().size() > 1) {
        // We're looking for only one selection for each search result
        continue;
      }

      XPathCompiler xPathCompiler = new XPathCompiler();
      Document doc = parseResultHtml(entry.getValue().iterator().next());

      if (doc == null) {
        // One unparsable page ends the whole search with null rather than skipping to the next
        // page.
        return null;
      }

      NodeList nodes = XPathCompiler.evaluateNodes(xPathCompiler.compile(queryText), doc.getDocumentElement());
      // The query has to match at least two nodes on the page for a per-row extraction to make
      // sense.
      if (nodes.getLength() <= 1) {
        // We're looking to have more than one selected value for each search result.
        continue;
      }

      try {
        return buildExtraction(selections, Orientation.COLUMN, null, true);
      } catch (ConfigException e) {
        return null;
      }
    }

    return null;
  }

  /**
   * Build the regexp extraction for a set of selections.
   */
  @SneakyThrows
  private String buildExtraction(Collection<Selection> selections, Orientation orientation, String targetRegexp,
      boolean noSearch) throws ConfigException {

    // A null or empty collection yields null.
    if (selections == null || selections.size() == 0) {
      return null;
    }

    Set<Example> examples = Sets.newHashSet();
    boolean foundNonEmptyBefore = false;
    for (Selection selection : selections) {
      if (selection == null) {
        continue;
      }

      String before = selection.getBefore();
      String after = selection.getAfter();

      if (orientation == Orientation.OTHER) {
        // Always use the trimmed before and after
        foundNonEmptyBefore = true;
        before = trimLeadingSpaces(before);
        after = trimTrailingSpaces(after);
      } else {
        // Blank means nothing but tags and whitespace once tags are removed. For example, "<br/> "
        // counts as blank.
        boolean nonEmptyBefore = !isBlankHtml(before);
        boolean nonEmptyAfter = !isBlankHtml(after);
        // Both sides must be blank to drop them; one non-blank side keeps both and counts as
        // context.
        if (!nonEmptyBefore && !nonEmptyAfter) {
          // if no before and after, ignore them
          before = "";
          after = "";
        } else {
          foundNonEmptyBefore = true;
          before = trimLeadingSpaces(before);
          after = trimTrailingSpaces(after);
        }
      }

      examples.add(new Example(before, after, selection.getSelectedHTML()));
    }

    if (!noSearch && !foundNonEmptyBefore) {
      // Without any non-empty before or after there is nothing to build a
      // regexp from.
      return null;
    }

    RegExpGenerator generator;
    if (orientation == Orientation.ROW) {
      generator = new RegExpGenerator(new HtmlStrategy(), examples);
    } else {
      generator = new RegExpGenerator(new PlainTextStrategy(), examples);
    }

    generator.fixedRegex = targetRegexp;

    // If some examples have the same text, set generalize=false.
    HashSet<String> examplesSet = Sets.newHashSet();
    for (Example example : examples) {
      examplesSet.add(example.before + example.selected + example.after);
    }
    boolean hasRepeatedExamples = (examples.size() != examplesSet.size());

    switch (orientation) {
    case COLUMN:
      generator.useLookbehind = hasRepeatedExamples;
      generator.generalize = !hasRepeatedExamples;
      generator.useAllTargets = false;
      generator.minCount = 2;
      break;
    case ROW:
      generator.useLookbehind = true;
      generator.generalize = false;
      generator.useAllTargets = false;
      generator.minCount = 2;
      break;
    case OTHER:
      generator.useLookbehind = false;
      generator.generalize = true;
      generator.useAllTargets = (targetRegexp == null);
      generator.minCount = 1;
      break;
    default:
      // Only reachable if a constant is added to Orientation without a case here.
      throw new IllegalArgumentException("Unknown " + orientation);
    }

    generator.excludeTargets = false;
    generator.noSearch = noSearch;

    String regExp = generator.generate();

    // When no side had context (possible only with noSearch), a null regexp is returned as is.
    // Otherwise a fallback to the target regexp is tried, and without one a ConfigException is
    // thrown.
    if (regExp == null && foundNonEmptyBefore) {
      // No regexp could be generated from the examples; the best result that
      // we can give is the targetRegexp that the user supplied.
      if (targetRegexp != null) {
        regExp = targetRegexp;
      } else {
        throw new ConfigException();
      }
    }

    return regExp;
  }

  /**
   * Given the XPath for a set of selections and and a type of either ROW or
   * COLUMN, generate a new selection which represents either the table column of
   * the table row corresponding to the XPath.
   */
  @SneakyThrows
  private Selection expandSelection(String queryText, Selection selection, Orientation type) {
    // Works on a deep copy so the caller's selection keeps its original before, after and selected
    // HTML.
    Selection result = jsonCodec.deepCopy(selection);
    if (result.getResultHTML() == null) {
      // Could happen if we didn't parse the HTML, just JSON or something else
      // weird.
      return result;
    }

    Document doc = parseResultHtml(result);
    if (doc == null) {
      return result;
    }

    NodeList topLevelNodes = XPathCompiler.evaluateNodes(xpathCompiler.compile(queryText), doc.getDocumentElement());

    // Only the first XPath is used, so getXpaths must be non-null and non-empty here.
    String selectionXPath = XPathBuilder.generalizeXPath(type == WebQueryHelper.Orientation.COLUMN, result.getXpaths().get(0));
    Node origSelection = XPathCompiler.evaluateNode(xpathCompiler.compile(selectionXPath), doc.getDocumentElement());

    String outerXPath = XPathBuilder.generalizeXPath(type == WebQueryHelper.Orientation.COLUMN,
        result.getOuterXPaths() == null ? result.getXpaths().get(0) : result.getOuterXPaths().get(0));
    Node outerNode = XPathCompiler.evaluateNode(xpathCompiler.compile(outerXPath), doc.getDocumentElement());

    // Determine the "height" from the root node to original node.
    int height = 0;
    Node node = origSelection;
    while (!node.equals(outerNode)) {
      height += 1;
      node = node.getParentNode();
    }

    // Before and after must be non-null at this point.
    if (height == 0 && result.getAfter().isEmpty() && result.getBefore().isEmpty()) {
      // This can get caught up to, for example, if there are two empty <td>'s
      // next to
      // eachother, and we're trying to grab one of them. In this case, we
      // increase
      // `height` so that `before` and `after` are grabbed. If there is nesting
      // within the
      // table cell, `height` will increase on its own; but if there isn't, we still
      // want
      // to grab `before` and `after` from the parent cell.
      height = 1;
    }

    // A selected node that is itself a top-level match is returned without widening.
    for (int i = 0, l = topLevelNodes.getLength(); i < l; i++) {
      Node topLevelNode = topLevelNodes.item(i);
      if (topLevelNode.equals(origSelection)) {
        // the selected node is itself one of the top-level nodes.
        return result;
      }
    }
    Node ancestor = null;
    // The loop does not stop at the first hit, so the last top-level node in document order that
    // contains the selection wins.
    for (int i = 0, l = topLevelNodes.getLength(); i < l; i++) {
      Node topLevelNode = topLevelNodes.item(i);
      node = origSelection;
      while (node != null) {
        if (node.equals(topLevelNode)) {
          ancestor = topLevelNode;
          break;
        }
        node = node.getParentNode();
      }
    }

    if (ancestor == null) {
      log.error("Cannot find ancestor");
      return result;
    }

    HtmlSerializer serializer = new HtmlSerializer();

    StringBuilder sb = new StringBuilder();
    serializer.serialize(sb, ancestor.getChildNodes(), false, origSelection, false);

    // The serialized children are split on this marker. Any result other than exactly two pieces
    // is treated as a failed search.
    String splitString = "___MARKER_JDF&ERGHFNSKFIFH7FS___";

    ImmutableList<String> parts = ImmutableList.copyOf(Arrays.asList(sb.toString().split(splitString)));
    if (parts.size() != 2) {
      // no ancestor found
      log.warn("Ancestor search failed!");
      return result;
    }
    String beforePart = parts.get(0);
    String afterPart = parts.get(1);

    // Each step moves the nearest tag on each side into the selected HTML. With height 1, before
    // "<tr><td>", selected "x" and after "</td></tr>", selected becomes "<td>x</td>" and the parts
    // left are "<tr>" and "</tr>". Each side must hold at least height tags.
    for (int j = 0; j < height; j += 1) {
      int tagStart = beforePart.lastIndexOf("<");
      int tagEnd = afterPart.indexOf(">");
      result.setSelectedHTML(beforePart.substring(tagStart) + result.getSelectedHTML() + afterPart.substring(0, tagEnd + 1));
      beforePart = beforePart.substring(0, tagStart);
      afterPart = afterPart.substring(tagEnd + 1);
    }
    result.setBefore(beforePart + result.getBefore());
    result.setAfter(result.getAfter() + afterPart);

    return result;
  }

  /**
   * Parse the result HTML from a selection.
   */
  public static Document parseResultHtml(Selection selection) {
    // Parses the page as is, then retries wrapped in <elt>. Only a RuntimeException triggers the
    // retry. Gives null if both fail, logging the first failure.
    Document doc;
    try {
      // Try parsing it ourselves
      doc = new XmlDocuments().parseXml(selection.getResultHTML());
    } catch (RuntimeException exception) {
      // Sometimes, we get responses which begin and end with tags, but the
      // entire
      // response might not be a valid document. In that case, we'll surround
      // the
      // whole thing with <elt></elt>.
      try {
        doc = new XmlDocuments().parseXml("<elt>" + selection.getResultHTML() + "</elt>");
      } catch (Exception ex) {
        log.error("ERROR", exception);
        return null;
      }
    }
    return doc;
  }

  /**
   * Strips only ' ' characters, not tabs or newlines. Null or empty gives "", and "  ab" gives
   * "ab".
   */
  private static String trimLeadingSpaces(String str) {
    if (str == null || str.length() == 0) {
      return "";
    }
    // Ends as the index of the last leading space, or -1 when there is none.
    int start = -1;
    while (start < str.length() - 1 && str.charAt(start + 1) == ' ') {
      start++;
    }
    if (start < 0) {
      return str;
    }
    return str.substring(start + 1);
  }

  /**
   * Strips only ' ' characters. A string of spaces only gives "", and "ab  " gives "ab".
   */
  private static String trimTrailingSpaces(String str) {
    if (str == null || str.length() == 0) {
      return "";
    }
    int end = str.length();
    while (end > 0 && str.charAt(end - 1) == ' ') {
      end--;
    }
    if (end <= 0) {
      return "";
    }
    if (end == str.length()) {
      return str;
    }
    return str.substring(0, end);
  }

  /**
   * A null string counts as blank.
   */
  private static boolean isBlankHtml(String markup) {
    return markup == null
        || (whitespacePattern.replaceAll(tagPattern.replaceAll(markup, ""), "")
            .length() == 0);
  }
}
