/*
 * Derives a name and a data type for every column of a scraped result table from the tags its
 * cells carry, then makes the names distinct. buildColumnNames first handles each column on its
 * own: it sets a flag, may take a short label from the first cell text, picks a type word and
 * DataType, and gathers header text and class words into a ColumnName. It then runs whole-list
 * passes in a fixed order: mergeSplitLabels, optional removeFlagged, resolveDuplicateNames and
 * numberDuplicates, and finally writes each built name back to its ResultTable. The columns list
 * and the ColumnName list stay index-aligned throughout, and removeFlagged depends on that. Each
 * pass calls buildName again, so it sees the changes made by the passes before it.
 */
package app.columns;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.syvifen.scraper.data.DataType;

import step.Step;
import groups.ResultTable;
import xpath.XPath;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assign each of a set of columns a labelset which is then used to infer a column name
 * and perhaps a column type.
 */
public class ColumnNamer {


  private static final Logger log = LoggerFactory.getLogger(ColumnNamer.class);


  /**
   * Turns HTML tag names into the words that normalizeWord adds when it separates duplicate names;
   * tags not listed here are only upper-cased.
   */
  private static Map<String, String> TAG_KINDS = ImmutableMap.<String, String>builder()
    .put("span", "TEXT")
    .put("div", "BLOCK")
    .put("p", "BLOCK")
    .put("a", "LINK")
    .put("b", "BOLD")
    .put("h1", "TITLE")
    .put("h2", "TITLE")
    .put("h3", "TITLE")
    .put("li", "ITEM")
    .put("ul", "LIST")
    .put("ol", "LIST")
    .build();

  /**
   * NUMBER_PATTERN is used with find, so it rejects any text with a digit anywhere; DIGIT_PATTERN
   * is used with matches, so it rejects only a text that is exactly one digit.
   */
  private final static Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
  private final static Pattern DIGIT_PATTERN = Pattern.compile("\\d");

  /**
   * Changes the type and columnName of every column in place; with pruneFlagged set it also
   * removes entries from the caller's columns list, so that list must be modifiable.
   */
  public static void buildColumnNames(List<ResultTable> columns,
      List<String> headers, boolean pruneFlagged) {

    final List<ColumnName> columnNames = new ArrayList<>(columns.size());

    for (ResultTable column : columns) {

      column.prepare();

      Set<CellTags.Tag> labelSet = column.getKinds();

      // A column is flagged when it has both CONSTANT_LINK_TEXT and JAVASCRIPT_LINK, or both FULL
      // and CONSTANT; flagged columns are dropped later if pruneFlagged is set.
      boolean flagged = false;
      if (labelSet.contains(CellTags.Tag.CONSTANT_LINK_TEXT) && labelSet.contains(CellTags.Tag.JAVASCRIPT_LINK)) {
        flagged = true;
      } else if (labelSet.contains(CellTags.Tag.FULL) && (labelSet.contains(CellTags.Tag.CONSTANT))) {
        flagged = true;
      }

      ArrayList<String> textFlattened = HtmlNodes.flattenGroups(column);

      String linkText = null;
      // Only the first flattened text can become a label, and only when there is more than one
      // text and it is under 20 characters; for example "Colour:" qualifies, while a single text
      // or a 25-character text does not.
      if (column.getKinds().contains(CellTags.Tag.CONSTANT_LINK_TEXT)) {
        String text = textFlattened.get(0);
        if (textFlattened.size() > 1 && !DIGIT_PATTERN.matcher(text).matches()
            && text.length() < 20) {
          linkText = shortenLabel(text);
        }
      } else if (!labelSet.contains(CellTags.Tag.LINK) && flagged) {
        if (!textFlattened.isEmpty()) {
          String text = textFlattened.get(0);
          // This branch is stricter than the one above: any digit in the text blocks the label, so
          // "Size 10" is rejected here but would be accepted above.
          if (textFlattened.size() > 1 && !NUMBER_PATTERN.matcher(text).find() &&
              text.length() < 20) {

            linkText = shortenLabel(text);
          }
        }
      }

      // The first matching tag wins, in the order IMG, LINK, PRICE, DATE, NUMBER, PLAIN; a column
      // tagged both LINK and PRICE becomes LINK with type URL.
      List<String> namePieces = new ArrayList<String>();
      if (labelSet.contains(CellTags.Tag.IMG)) {
        namePieces.add("IMAGE");
        column.type = DataType.Type.IMAGE;
      } else if (labelSet.contains(CellTags.Tag.LINK)) {
        namePieces.add("LINK");
        column.type = DataType.Type.URL;
      } else if (labelSet.contains(CellTags.Tag.PRICE)) {
        namePieces.add("PRICE");
        column.type = DataType.Type.CURRENCY;
      } else if (labelSet.contains(CellTags.Tag.DATE)) {
        namePieces.add("DATE");
        column.type = DataType.Type.DATE;
      } else if (labelSet.contains(CellTags.Tag.NUMBER)) {
        namePieces.add("NUMBER");
        column.type = DataType.Type.DOUBLE;
      } else if (labelSet.contains(CellTags.Tag.PLAIN)) {

        // For plain text the word is LABEL if a label was found, then FLAG if the column is
        // flagged; otherwise VALUE when the second length bound is below 100, else DESCRIPTION.
        int[] extremeLengths = HtmlNodes.lengthBounds(column.texts);

        if (linkText != null) {
          namePieces.add("LABEL");
        } else if (flagged) {
          namePieces.add("FLAG");
        } else {
          namePieces.add(extremeLengths[1] < 100 ? "VALUE" : "DESCRIPTION") ;
        }
        column.type = DataType.Type.STRING;
      } else {
        namePieces.add("CONTENT");
        column.type = DataType.Type.STRING;
      }

      // LIST columns get a plural type word, so PRICE becomes PRICES.
      if (labelSet.contains(CellTags.Tag.LIST)) {
        if (namePieces.size() > 0) {
          String lastPiece = namePieces.get(namePieces.size() - 1);
          namePieces.set(namePieces.size() - 1, lastPiece + "S");
        } else {
          namePieces.add("LIST");
        }
      }

      ColumnName columnName = new ColumnName(column);
      columnNames.add(columnName);
      columnName.flagged = flagged;
      columnName.linkText = linkText;
      // Type words go into usedWords, so baseName leaves them out and they are not repeated in the
      // name.
      columnName.addUsedWords(namePieces);


      String headerText = null;
      // Header text is used only when the xpath starts with the self step followed by a td step;
      // td positions count from 1, so td[3] reads headers.get(2), and a position beyond the header
      // list is ignored.
      if (headers != null && headers.size() != 0) {

        XPath xpath = column.xpath;
        List<Step> steps = xpath.steps;
        if (steps.size() > 1 &&
          steps.get(0).equals(XPath.SELF) &&
          steps.get(1) instanceof XPath.ElementStep) {

          XPath.ElementStep target = (XPath.ElementStep) steps.get(1);
          if (target.getName().equals("td")) {
            int pos = target.getPos();
            if (pos != -1 && headers.size() >= pos) {
              headerText = headers.get(pos - 1);
            }
          }
        }
      }
      columnName.headerText = headerText;
      // Class words are added even when header text exists, although buildName then uses the
      // header instead of them.
      columnName.addWords(extractHeaderWords(column));
    }

    // Merging runs before pruning, so label columns flagged by the merge are removed too;
    // duplicates are resolved only after pruning, so dropped columns cannot force extra words onto
    // the rest.
    mergeSplitLabels(columnNames);

    if (pruneFlagged) {
      removeFlagged(columns, columnNames);
    }

    resolveDuplicateNames(columnNames);
    numberDuplicates(columnNames);

    // Names are built only now, after every pass has set its words, constant names and indices.
    for (int i = 0; i < columnNames.size(); i++) {
      ColumnName columnName = columnNames.get(i);
      columnName.column.columnName = columnName.buildName();
    }
  }

  /**
   * Shorten a label down to something smaller that is useful to use in a column name.
   */
  private static String shortenLabel(String text) {
    // Joins words with no separator, skips empty and single-digit words, and stops before the
    // total would reach 13 characters, though the first word is always kept; for example UNIT,
    // PRICE, 2, USD gives UNIT (4), UNITPRICE (9), then UNITPRICEUSD (12).
    String words[] = HtmlNodes.toConstantName(text).split("[ _\\-]");

    StringBuilder label = new StringBuilder();
    for (String word : words) {
      if (word.length() == 0)
        continue;
      if (word.matches("\\d")) {
        continue;
      }
      if (label.length() != 0 && label.length() + word.length() >= 13) {
        break;
      }
      label.append(word);
    }
    return label.toString();
  }


  /**
   * Extract words from the classes of the innermost xpath step that has them.
   */
  private static List<String> extractHeaderWords(ResultTable column) {
    XPath xpath = column.xpath;
    // Walks the steps from the last one back and uses only the first element step whose classes
    // are present; for example the classes item-title and main give ITEM, TITLE and MAIN.
    ListIterator<Step> iter = xpath.steps.listIterator(xpath.steps.size());
    while (iter.hasPrevious()) {
      Step step = iter.previous();
      if (step instanceof XPath.ElementStep) {
        XPath.ElementStep el = (XPath.ElementStep) step;
        if (el.getClasses() != null && el.getClasses().isPresent()) {

          String headerWords = Joiner.on(" ").join(el.getClasses().get());
          String[] headerWordsList = headerWords.toUpperCase().split("[ _\\-]");
          return Arrays.asList(headerWordsList);
        }
      }
    }
    return Collections.emptyList();
  }


  /**
   * Resolve columns that have duplicate names by adding additional words from the xpath.
   */
  private static void resolveDuplicateNames(List<ColumnName> columnNames) {
    // Groups columns by their current name; LinkedHashMultimap keeps keys in the order they were
    // first inserted, so groups are handled in column order.
    LinkedHashMultimap<String, ColumnName> labelNameMap = LinkedHashMultimap.create();
    for (ColumnName colName : columnNames) {
      labelNameMap.put(colName.buildName(), colName);
    }

    for (String key : labelNameMap.keySet()) {
      Set<ColumnName> columns = labelNameMap.get(key);
      if (columns.size() > 1 || columns.iterator().next().baseName().length() == 0) {
        // Multiple columns use same name, which is not allowed. Add additional words from
        // the xpath to disambiguate these columns.
        resolveGroup(new ArrayList<>(columns), columns.size());
      }
    }
  }

  /**
   * Resolve columns that have duplicate names by adding additional words from the xpath.
   */
  private static void resolveGroup(List<ColumnName> group, int targetSize) {
    // Walks all xpaths backward one step per round. Each column adds its normalized tag to a map
    // keyed by the word, so columns with the same word overwrite each other. Extra words are added
    // only in a round where every column produced a distinct word. Example: two columns ending
    // li/span and h2/span both give TEXT in round one, then ITEM and TITLE in round two, which
    // resolves them. If no round succeeds, nothing changes and numberDuplicates has to separate
    // them.
    if (group.size() <= 1)
      return;

    ColumnName first = group.get(0);
    List<ColumnName> rest = group.subList(1, group.size());


    Map<ColumnName, ListIterator<Step>> restIters = new LinkedHashMap<>();
    for (ColumnName name : rest) {
      XPath xpath = name.column.xpath;
      restIters.put(name, xpath.steps.listIterator(xpath.steps.size()));
    }

    XPath xpath = first.column.xpath;
    ListIterator<Step> firstIter = xpath.steps.listIterator(xpath.steps.size());

    // The first column's path controls how many rounds run; shorter paths in the rest simply stop
    // adding words.
    while (firstIter.hasPrevious()) {
      Map<String, ColumnName> resolvedColumnNames = new LinkedHashMap<>();

      Step firstPrev = firstIter.previous();
      if (firstPrev instanceof XPath.ElementStep) {
        XPath.ElementStep el = (XPath.ElementStep) firstPrev;
        if ((el.getName() != null) && !el.getName().isEmpty()) {

          String firstWord = normalizeWord(el.getName());
          if (firstWord != null)
            resolvedColumnNames.put(firstWord, first);
        }
      }

      for (Map.Entry<ColumnName, ListIterator<Step>> entry : restIters.entrySet()) {
        ListIterator<Step> it = entry.getValue();
        if (it.hasPrevious()) {
          Step prevNode = it.previous();
          if (prevNode instanceof XPath.ElementStep) {
            XPath.ElementStep el = (XPath.ElementStep) prevNode;
            if ((el.getName() != null)  && !el.getName().isEmpty()) {

              String word = normalizeWord(el.getName());
              if (word != null) {
                resolvedColumnNames.put(word, entry.getKey());
              }
            }
          }
        }
      }

      if (resolvedColumnNames.size() == targetSize) {
        for (Map.Entry<String, ColumnName> entry : resolvedColumnNames.entrySet()) {
          ColumnName columnName = entry.getValue();
          String value = entry.getKey();
          if (!columnName.extraWords.contains(value)) {
            columnName.extraWords.add(value);
          }
        }
        return;
      }
    }
  }

  /**
   * Link and image steps return null, so they never supply a word that separates names.
   */
  private static final Set<String> IGNORED_TAGS = ImmutableSet.of("a", "img");

  /**
   * Normalize a single word. This is used when resolving duplicate names by adding elements
   * from the xpath to the name.
   */
  private static String normalizeWord(String value) {
    // Examples: h2 gives TITLE, section gives SECTION, and a gives null.
    if (IGNORED_TAGS.contains(value))
      return null;

    if (TAG_KINDS.containsKey(value)) {
      value = TAG_KINDS.get(value);
    }

    return value.toUpperCase();
  }

  /**
   * For cases where multiple column names are the same, add "_N" to the duplicate names.
   */
  private static void numberDuplicates(List<ColumnName> columnNames) {
    // Each name shared by k columns gets indices 1 to k in list order, for example VALUE_1 and
    // VALUE_2, while unique names keep a null index and no suffix.
    LinkedHashMultimap<String, ColumnName> labelNameMap = LinkedHashMultimap.create();
    for (ColumnName colName : columnNames) {
      labelNameMap.put(colName.buildName(), colName);
    }
    for (String key : labelNameMap.keySet()) {
      Set<ColumnName> columns = labelNameMap.get(key);
      int count = 0;
      for (ColumnName colName : columns) {
        if (columns.size() > 1) {
          colName.index = ++count;
        }
      }
    }
  }

  /**
   * If column N is a constant label, use its text as the name of column N+1 and flag
   * column N, unless other columns interleave with the pair under their common xpath prefix.
   */
  private static void mergeSplitLabels(List<ColumnName> columnNames) {
    // Each column is paired with the next one, so the loop stops at the second-to-last column.
    for (int i = 0; i < columnNames.size() - 1; i++) {
      ColumnName columnName = columnNames.get(i);
      Set<CellTags.Tag> labelSet = columnName.column.getKinds();
      String linkText = columnName.linkText;
      if (!labelSet.contains(CellTags.Tag.LIST) &&
          (labelSet.contains(CellTags.Tag.CONSTANT_LINK_TEXT) ||
              (labelSet.contains(CellTags.Tag.CONSTANT) && labelSet.contains(CellTags.Tag.PLAIN)))) {
        if (linkText == null || linkText.isEmpty()) {
          if (log.isDebugEnabled()) {
            log.debug("Column has no label {}", columnName.column.columnName);
          }
        } else {
          // The label is turned into words joined by underscores; when the next column is
          // CONSTANT, the merge happens only if the label ends with a colon.
          String constantName = HtmlNodes.normalizeWords(linkText).replace(' ', '_');
          ColumnName otherColumnName = columnNames.get(i + 1);
          Set<CellTags.Tag> nextLabelSet = otherColumnName.column.getKinds();
          if (!labelSet.contains(CellTags.Tag.LIST) && nextLabelSet.contains(CellTags.Tag.CONSTANT) &&
              !constantName.endsWith(":")) {
            // skip when the next column is constant and the name does not end with a colon
          } else {
            // A third column blocks the merge if its path lies under the pair's common prefix and
            // shares a longer prefix with either column of the pair. Adding "/" to both strings
            // means a match must end at a step boundary. Example: the pair shares ul/li (2 steps)
            // and the label is ul/li/div/span, so a column at ul/li/div/b shares 3 steps with the
            // label and blocks the merge.
            boolean usePlain = true;
            XPath linkXPath = columnName.column.xpath;
            XPath commonPrefix = linkXPath.commonPrefix(otherColumnName.column.xpath);
            for (int j = 0; usePlain && j < columnNames.size(); j++) {
              if (j == i || j == i + 1) {
                continue;
              }

              XPath otherXPath = columnNames.get(j).column.xpath;
              if (("" + otherXPath + "/").startsWith("" + commonPrefix + "/")) {
                XPath commonPrefixPlain = columnName.column.xpath.commonPrefix(otherXPath);
                XPath commonPrefixOther = otherColumnName.column.xpath.commonPrefix(otherXPath);
                if (commonPrefixPlain.steps.size() <= commonPrefix.steps.size() &&
                    commonPrefixOther.steps.size() <= commonPrefix.steps.size()) {
                  continue;
                } else {
                  usePlain = false;
                }
              }
            }
            // The next column takes the label as its name, and the label column is flagged so that
            // pruning can remove it.
            if (usePlain) {
              otherColumnName.constantName = constantName.toUpperCase();
              columnName.flagged = true;
            }
          }
        }

      }
    }
  }

  /**
   * Remove columns that have been flagged.
   */
  private static void removeFlagged(List<ResultTable> columns, List<ColumnName> columnNames) {
    // Removes the entry at the same index from both lists, which relies on their alignment; i does
    // not advance after a removal because the next entry moves into position i.
    int i = 0;
    while (i < columnNames.size()) {
      ColumnName columnName = columnNames.get(i);
      if (columnName.flagged) {
        if (log.isDebugEnabled()) {
          Set<CellTags.Tag> labelSet = columnName.column.getKinds();
          XPath xpath = columnName.column.xpath;
          log.debug("Dropping flagged column {} LABEL={} XPATH={}", columnName,
              labelSet, xpath);
        }
        columnNames.remove(i);
        columns.remove(i);
      } else {
        i++;
      }
    }
  }

  /**
   * Holds the naming state for one column while the passes change it; names are built again from
   * this state whenever a pass needs them.
   */
  static final class ColumnName {
    /**
     * Candidate words for the column name, taken from the class names in the xpath.
     */
    private List<String> words = new ArrayList<>();

    /**
     * Extra names used to disambiguate when multiple columns share the same name.
     */
    List<String> extraWords = new ArrayList<>();

    /**
     * Type words appended to the column name; they are left out of the base name.
     */
    private List<String> usedWords = new ArrayList<>();

    /**
     * If set, add a numeric index to the column name. This is used when a column has the same
     * name as another column.
     */
    Integer index;

    final ResultTable column;

    boolean flagged;
    String headerText;
    String linkText;
    String constantName;

    /**
     * Keeps words of two or more letters that have at least one vowel and one non-vowel, so ITEM
     * stays while X and TTL are dropped; if none qualify, all raw words are kept unfiltered.
     */
    final void addWords(List<String> rawWords) {
      List<String> newWords = new ArrayList<String>();
      for (String word : rawWords) {
        boolean validWord = word.length() > 1 && word.matches("\\p{Alpha}+") &&
            word.matches(".*[aeiouAEIOU].*") && word.matches(".*[^aeiouAEIOU].*");
        if (validWord && !newWords.contains(word)) {
          newWords.add(word);
        }
      }
      if (newWords.size() == 0) {
        newWords = rawWords;
      }
      for (String word : newWords) {
        if (!words.contains(word)) {
          words.add(word);
        }
      }
    }

    final void addUsedWords(List<String> rawWords) {
      for (String word : rawWords) {
        if (!usedWords.contains(word)) {
          usedWords.add(word);
        }
      }
    }

    /**
     * The name prefix is the shortened header text when there is one, otherwise baseName, so
     * extraWords from resolveGroup have no effect on columns with a header. The parts are joined
     * with underscores, for example TITLE plus VALUE plus index 2 gives TITLE_VALUE_2.
     */
    public final String buildName() {
      String namePrefix = headerText != null ? shortenLabel(headerText) : baseName();
      StringBuilder usedWordsName = new StringBuilder();
      for (String usedWord : usedWords) {
        usedWordsName.append(usedWordsName.length() > 0 ? "_" : "").append(usedWord);
      }
      String usedWordsNameStr = usedWordsName.toString();

      return namePrefix + ((namePrefix.length() > 0 && usedWordsNameStr.length() > 0) ? "_" : "") +
          usedWordsNameStr + (index == null ? "" : "_" + index);
    }

    /**
     * Uses linkText first, then constantName, then the class words. Class words are joined without
     * separators, and a word is added only while the total stays under 13 characters, though the
     * first word is always kept; for example PRODUCT, DESCRIPTION, ID gives PRODUCTID. Extra words
     * are then added unless they are already type words or class words.
     */
    public final String baseName() {
      StringBuilder prefixName = new StringBuilder();

      if (linkText != null) {
        if (!usedWords.contains(linkText)) {
          prefixName.append(linkText);
        }
      } else if (constantName != null) {
        if (!usedWords.contains(constantName)) {
          prefixName.append(constantName);
        }
      } else if (words.size() > 0) {
        StringBuilder firstWordsNoParent = new StringBuilder();
        for (String word : words) {
          if (usedWords.contains(word)) {
            continue;
          }
          if (firstWordsNoParent.length() == 0 || firstWordsNoParent.length() + word.length() < 13) {
            firstWordsNoParent.append(word);
          }
        }
        prefixName.append(firstWordsNoParent.toString());
      }

      for (String extraWord : extraWords) {
        if (usedWords.contains(extraWord)) {
          continue;
        } else if (words.contains(extraWord)) {
          continue;
        }
        prefixName.append(extraWord);
      }

      return prefixName.toString();
    }

    @ConstructorProperties({"column"})
    public ColumnName(ResultTable column) {
      this.column = column;
    }
  }
}
