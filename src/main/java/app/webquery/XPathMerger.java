/*
 * Groups similar XPath selectors by merging pairs whose tags match at every step into one wider
 * XPath. merge pairs a selector with another of the same depth through mergePaths. It records both
 * under the merged path in a caller-supplied map of ReducedXPaths, then puts the merged path back
 * into selectors so later calls can widen it further. mergePaths walks both paths step by step,
 * keeping shared predicates, turning differing positions into [*] and differing class, style and
 * id values into or-clauses through diffAttributes. toXPath separately rewrites one selector,
 * collapsing its class predicates into a single clause or dropping them, and sorting predicates.
 */
package app.webquery;

import app.regex.RegexMatcher;
import app.regex.RegexPattern;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XPathMerger {

  private static final RegexPattern    bracketSplitter        = new RegexPattern(
                                                                  "(?<=\\])(?=\\[)");
  /**
   * Matches the leading tag name of a step; splitPredicates treats everything after it as
   * predicates.
   */
  private static final RegexPattern    tagPattern             = new RegexPattern(
                                                                  "^\\w+");
  private static final RegexPattern    pathSplitter           = new RegexPattern(
                                                                  "/");
  private static final Joiner          pathJoiner             = Joiner.on("/");

  private static TokenMerger           classTemplateMerger    = new TokenMerger(
                                                                  "[",
                                                                  " or ",
                                                                  "]",
                                                                  "(",
                                                                  " and ",
                                                                  ")",
                                                                  "contains(concat(' ',normalize-space(@class),' '),\" {} \")",
                                                                  "not(contains(concat(' ',normalize-space(@class),' '),\" {} \"))");
  

  /**
   * diffAttributes stops merging style at 5 differing values and id at 2, reporting them as failed
   * instead; classPredicate drops the class clause once it needs more than 4 alternatives.
   */
  private int                          maxAttributeValues     = 5;
  private int                          maxIdValues            = 2;
  private int                          maxAlternatives        = 4;


  /**
   * The set of all XPaths being merged.
   */
  final            Set<String>         selectors;

  // ////////////////////////////////////////////////////////////////////////////
  // Temporary state during a merge
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Tracking attributes whose alternatives have run over the limit.
   */
  private Map<Integer, Set<String>>     seenAttributes          = new HashMap<Integer, Set<String>>();

  /**
   * Copies the given selectors into a mutable set that merge shrinks and grows, leaving the
   * caller's set untouched; a null element makes ImmutableSet.copyOf throw.
   */
  public XPathMerger(Set<String> selectors) {
    super();
    this.selectors = Sets.newHashSet(ImmutableSet.copyOf(selectors));
  }

  /**
   * Leaves selectors null, so on such an instance only methods that never touch selectors, such as
   * toXPath, can be called.
   */
  XPathMerger() {
    this.selectors = null;
  }

  /**
   * Pairs xpath with one other selector whose every step merges by tag. The last qualifying
   * partner wins unless one merges with no failed attributes, which ends the search at once. Both
   * inputs leave selectors and the merged path enters it, so repeated calls fold groups together;
   * xpaths maps each merged path to the originals and failures it stands for.
   */
  void merge(Map<String, ReducedXPaths> xpaths, String xpath) {

    ReducedXPath shortest = null;
    String shorterXPath = null;
    for (String xpathB : selectors) {
      
      if (xpath.equals(xpathB)) {
        continue;
      }
      
      ReducedXPath longest = mergePaths(xpath, xpathB);
      
      // mergePaths stops at the first step whose tags differ and walks only the shorter path's
      // length. For example, html/body/div against html/body/span merges only to html/body, one
      // part short, so the pair is skipped.
      int mergedDepth = splitParts(longest.xpath).size() - 1;
      int depth = splitParts(xpath).size() - 1;
      int depthB = splitParts(xpathB).size() - 1;
      
      if (mergedDepth != depth || mergedDepth != depthB) {
        continue;
      }

      shortest = longest;
      shorterXPath = xpathB;
      // A converged merge has no failed attributes and is taken immediately; otherwise a later
      // partner may still replace this one.
      if (longest.converged) {
        break;
      }
    }
    
    // xpath is removed whether or not it merged, so each call consumes it from selectors.
    selectors.remove(xpath);
    
    // With no partner, xpath becomes a group of itself, unless an earlier merge already stored a
    // group under this exact path.
    if (shortest == null) {
      if (xpaths.get(xpath) == null) {
        xpaths.put(xpath, new ReducedXPaths(xpath, xpath));
      }
      return;
    }
    
    selectors.remove(shorterXPath);
    
    
    // Several merges can produce the same path, so an existing group is extended; a new group
    // starts with this merge's convergence.
    ReducedXPaths reduced = xpaths.get(shortest.xpath);
    if (reduced == null) {
      reduced = new ReducedXPaths(shortest.xpath);
      reduced.converged = shortest.converged;
      xpaths.put(shortest.xpath, reduced);
    }
    
    // Incorporate xpath into reduced, together with any previously
    // failed xpaths.
    reduced.failed.addAll(shortest.failed);
  
    // If xpath was itself an earlier merge result, its group is taken out of the map and folded in
    // with its originals, failures and convergence; a plain selector is added directly. The
    // partner is handled the same way below.
    ReducedXPaths netAdded = xpath.equals(shortest.xpath) ? reduced : xpaths.remove(xpath);
    if (netAdded == null) {
      reduced.xpaths.add(xpath);
    } else {
      reduced.xpaths.addAll(netAdded.xpaths);
      reduced.failed.addAll(netAdded.failed);
      reduced.converged = reduced.converged && netAdded.converged;
    }
  
    ReducedXPaths shortAdded = Objects.equal(shorterXPath, shortest.xpath) ? reduced : xpaths
        .remove(shorterXPath);
    if (shortAdded == null) {
      reduced.xpaths.add(shorterXPath);
    } else {
      reduced.xpaths.addAll(shortAdded.xpaths);
      reduced.failed.addAll(shortAdded.failed);
      reduced.converged = reduced.converged && shortAdded.converged;
    }
  
    // Putting the merged path back lets a later merge call combine it with further selectors.
    selectors.add(shortest.xpath);
     
  }
    
  
  /**
   * Generates a best effort xpath out of the simplified
   * key. It might not be valid xpath, but it's a reasonable
   * best effort.
   */
  public final String toXPath(String selector) {
    List<String> parts = splitParts(selector);
    List<String> generated = new ArrayList<String>();
  
    int size = parts.size();
    for (int i = 0; i < size; i++) {
      String part = parts.get(i);
      // Single character parts are kept as is
      if (part.length() <= 1) {
        generated.add(part);
        continue;
      }
  
      // The list holds the tag first, then one entry per bracketed predicate, so it is never
      // empty.
      List<String> predicates = splitPredicates(part);
  
      String tag = predicates.get(0);
      Set<String> normalizedSet = Sets.newLinkedHashSet();
  
      if (predicates.size() > 0) {
        Set<String> predicateSet = Sets.newLinkedHashSet(predicates.subList(1, predicates.size()));
        // Filter out class predicates
        normalizedSet.addAll(Sets.filter(predicateSet, Predicates.not(Predicates.containsPattern("@class"))));
        // All class tests of the step are replaced by one clause; when classPredicate returns
        // null, the step keeps no class test at all.
        String predicate = classPredicate(predicateSet);
        if (predicate != null) {
          normalizedSet.add(predicate);
        }
      }
      
      List<String> normalized = Lists.newArrayList(normalizedSet);
      
      // Positions sort first, so a step with [@id="a"] and [3] comes out as tag[3][@id="a"].
      sortParts(normalized);
      
      generated.add(tag + Joiner.on("").join(normalized));
    }
  
    return pathJoiner.join(generated);
  
  }

  /**
   * Splits a path on "/", keeping separators that fall inside quotes.
   */
  private static List<String> splitParts(String path) {
    List<String> parts = new ArrayList<String>();
    StringBuilder pending = new StringBuilder();
    for (String part : pathSplitter.split(path)) {
      pending.append(part);
      String joined = pending.toString();
      // An odd count of double quotes means a "/" split a quoted value, so the slash is restored
      // and the next piece appended. Example: a[@href="x/y"]/b splits into a[@href="x, y"] and b;
      // the first two rejoin as a[@href="x/y"], giving two parts.
      int quotes = joined.length() - joined.replace("\"", "").length();
      if (quotes % 2 == 0) {
        parts.add(joined);
        pending.setLength(0);
      } else {
        pending.append('/');
      }
    }
    return parts;
  }

  /**
   * Sort this list in the same manner as the merger.
   * 
   * @param input
   */
  private void sortParts(List<String> input) {

    // Predicates that parse as positions sort before all others, and two positions compare as
    // strings; the rest go shorter first, ties broken alphabetically.
    Collections.sort(input, new Comparator<String>() {
      @Override
      public int compare(String a, String b) {
        if (a.equals(b)) {
          return 0;
        }
        Integer aPosition = parsePosition(a);
        Integer bPosition = parsePosition(b);
        if (aPosition != null || bPosition != null) {
          return aPosition == null ? 1 : bPosition == null ? -1 : a.compareTo(b);
        } else {
          return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
        }
      }
    });

  }

  private static List<String> splitPredicates(String part) {
    if (part.length() <= 1) {
      return Arrays.asList(part);
    }

    RegexMatcher tagMatcher = tagPattern.matcher(part);
    tagMatcher.find();
    String tag = tagMatcher.group(0);

    List<String> split = new ArrayList<String>();
    split.add(tag);
    String predicate = part.substring(tag.length());
    // Split up the predicates
    split.addAll(Arrays.asList(bracketSplitter.split(predicate)));
    return split;
  }

  /**
   * Returns the first entry that parses as a numeric position, or null; callers pass the whole
   * list, tag included.
   */
  private Integer findPosition(List<String> list) {
    for (String predicate : list) {
      Integer pos = parsePosition(predicate);
      if (pos != null) {
        return pos;
      }
    }
    return null;
  }

  /**
   * Reads the text between the first and last characters as an integer, so [3] gives 3 while [*]
   * and attribute predicates give null; any parse failure becomes null.
   */
  static Integer parsePosition(String predicate) {
    if (predicate.length() < 3) {
      return null;
    }
    try {
      predicate = predicate.substring(1, predicate.length() - 1);
      return new Integer(predicate);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The returned set is those descendants that failed to reduce into this one
   * single path.
   * 
   * @param aAttributeValues
   * @param bAttributeValues
   * @param merged
   * @param depth
   */
  @SuppressWarnings("null")
  private Set<String> diffAttributes(Set<String> aAttributeValues,
      Set<String> bAttributeValues, Set<String> merged, int depth) {

    Set<String> failed = Sets.newHashSet();

    // seenAttributes is keyed by step index and nothing in this class clears it, so once an
    // attribute goes over the limit at a depth, every later merge at that depth treats it the same
    // way.
    if (!seenAttributes.containsKey(depth)) {
      seenAttributes.put(depth, Sets.<String> newLinkedHashSet());
    }

    for (String attr : new String[] {"class", "style", "id"}) {
      List<String> alternatives = new ArrayList<String>();

      // Only predicates present on one side take part; mergePaths has already kept the common
      // ones.
      Set<String> diff = Sets.symmetricDifference(aAttributeValues,
          bAttributeValues);
      if (diff.size() == 0) {
        // Attr's are all the same
        continue;
      }

      // Values may include __ANY__ for a bare @attr and null for not(@attr); both count toward the
      // limit below.
      alternatives.addAll(extractAttributeValues(attr, diff));

      if (alternatives.size() == 0) {
        continue;
      }

      boolean anyAttribute = false;

      // Look to see if we go over limit. We first have to check against the
      // full set of listed values, then we have to prevent any further
      // bulking of this attribute for sibling xpaths.
      if (!attr.equals("class")) {
        // Class is never limited here. Example: ids "a" and "b" give two alternatives, reaching
        // maxIdValues of 2, so id is not merged at this depth from now on.
        int limit = "id".equals(attr) ? maxIdValues : maxAttributeValues;
        if (seenAttributes.get(depth).contains(attr)
            || alternatives.size() >= limit) {
          anyAttribute = true;
          alternatives.add("__ANY__");
          seenAttributes.get(depth).add(attr);
        }
      }

      if (!anyAttribute) {
        Set<String> alternativePredicates = Sets.newHashSet();

        // A bare @attr already matches every value, so explicit value tests are dropped when one
        // is present; not(@attr) is still kept.
        boolean removeNormal = alternatives.contains("__ANY__");

        for (String value : alternatives) {
          if (value == null) {
            alternativePredicates.add("not(@" + attr + ")");
          } else if (value.equals("__ANY__")) {
            alternativePredicates.add("@" + attr);
          } else if (!removeNormal) {
            alternativePredicates.add("normalize-space(@" + attr + ")=\"" + value + "\"");
          }
        }
        // All alternatives go into one bracket joined by or, such as [normalize-space(@style)="a"
        // or normalize-space(@style)="b"], in HashSet order.
        merged.add("[" + Joiner.on(" or ").join(alternativePredicates) + "]");
      } else {
        // Over the limit, nothing is added to merged for this attribute and every non-null value,
        // __ANY__ included, is reported as attr=value, which marks the merge as not converged.
        for (String value : alternatives) {
          if (value != null) {
            failed.add(attr + "=" + value);
          }
        }
      }

    }

    return failed;
  }

  /**
   * Returns null when the step has no class test or the combined clause would need more than
   * maxAlternatives alternatives.
   */
  private String classPredicate(Set<String> predicateSet) {
    List<String> classVals = extractAttributeValues("class", predicateSet);
    if (classVals.size() == 0) {
      return null;
    }

    List<String> alternatives = new ArrayList<String>();

    for (String classValue : classVals) {
      // A not(@class) entry becomes its own alternative; the remaining values go to
      // classTemplateMerger, whose results are added as further alternatives.
      if (classValue == null) {
        alternatives.add("not(@class)");
      }
    }
    classVals.remove(null);

    alternatives.addAll(classTemplateMerger.mergeTemplates(classVals));

    if (alternatives.size() > maxAlternatives) {
      // Too many alternatives to incorporate
      return null;
    }

    sortParts(alternatives);

    return "[" + Joiner.on(" or ").join(alternatives) + "]";
  }

  /**
   * Extracts what values there are for the given attribute path. An "__ANY__"
   * marker is added where the attribute is referenced without a value, and a
   * null is added for "not(@attr)" nodes.
   * 
   * @param attr
   * @param path
   */
  private static List<String> extractAttributeValues(String attr,
      Set<String> path) {
    // Captures the quoted value of @attr="v" or normalize-space(@attr)="v", stopping at the first
    // closing quote.
    RegexPattern valuePattern = new RegexPattern("(?:normalize-space\\(@" + attr
        + "\\)|@" + attr + ")=\"(.*?)\"");
    // Matches a bare @attr: the lookbehind skips not(@attr) and normalize-space(@attr), the
    // lookahead skips @attr=.
    RegexPattern anyPattern = new RegexPattern("(?<!\\()@" + attr + "(?!=)");
    RegexPattern notPattern = new RegexPattern("not\\(@" + attr + "\\)");

    List<String> alternatives = new ArrayList<String>();

    // Order follows the set's iteration; one predicate can yield several values plus both markers.
    for (String predicate : path) {
      RegexMatcher matcher = valuePattern.matcher(predicate);
      while (matcher.find()) {
        alternatives.add(matcher.group(1));
      }
      matcher = anyPattern.matcher(predicate);
      if (matcher.find()) {
        alternatives.add("__ANY__");
      }
      matcher = notPattern.matcher(predicate);
      if (matcher.find()) {
        alternatives.add(null);
      }
    }
    return alternatives;
  }

  /**
   * Reports whether every step merged without failed attributes; identical paths return at once as
   * converged with nothing failed.
   */
  private ReducedXPath mergePaths(String xpathA, String xpathB) {

    if (xpathA.equals(xpathB)) {
      return new ReducedXPath(xpathA, true, Collections.<String> emptySet());
    }
    
    List<String> aParts = splitParts(xpathA);
    List<String> bParts = splitParts(xpathB);
    Set<String> failed = Sets.newLinkedHashSet();

    boolean converged = true;

    List<String> merged = new ArrayList<String>();

    // Extra trailing steps of the longer path are never visited, which leaves a merged path that
    // merge rejects by depth.
    int size = Math.min(aParts.size(), bParts.size());
    for (int i = 0; i < size; i++) {
      String aPart = aParts.get(i);
      String bPart = bParts.get(i);
      // If both are single character parts, treat them as non-merge part
      if (aPart.length() <= 1 && bPart.length() <= 1) {
        merged.add(aPart);
        continue;
      }

      // Identical parts are kept as they are
      if (aPart.equals(bPart)) {
        merged.add(aPart);
        continue;
      }

      List<String> aPredicates = splitPredicates(aPart);
      List<String> bPredicates = splitPredicates(bPart);

      // If the tag names differ, we cannot merge this pair.
      String tagName = aPredicates.get(0);
      // Differing tags end the walk, leaving a shorter merged path.
      if (!tagName.equals(bPredicates.get(0))) {
        break;
      }

      // Keep track of the merged result
      Set<String> mergedPredicates = Sets.newLinkedHashSet();

      if (aPredicates.size() > 0 && bPredicates.size() > 0) {
        Set<String> aPredicateSet = Sets.newLinkedHashSet(aPredicates.subList(1,
            aPredicates.size()));
        Set<String> bPredicateSet = Sets.newLinkedHashSet(bPredicates.subList(1,
            bPredicates.size()));
        // What is common in this layer?
        Set<String> common = Sets.intersection(aPredicateSet, bPredicateSet);
        // Predicates on both sides survive unchanged, including an equal position such as [2].
        mergedPredicates.addAll(common);

        boolean divergentPos = aPredicates.contains("[*]")
            || bPredicates.contains("[*]");
        // Two different numeric positions become [*], so div[1] and div[2] give div[*]; if only
        // one side has a position, it is neither common nor divergent and is lost.
        if (!divergentPos) {
          Integer aPos = findPosition(aPredicates);
          Integer bPos = findPosition(bPredicates);
          // If both have positions and they are not equal, the
          // position is marked as a wildcard.
          divergentPos = aPos != null
              && bPos != null
              && !aPos.equals(bPos);
        }
        if (divergentPos) {
          mergedPredicates.add("[*]");
        }

        // Merge the layer's other attributes if possible
        Set<String> remainder = diffAttributes(aPredicateSet, bPredicateSet,
            mergedPredicates, i);
        failed.addAll(remainder);
        converged = (remainder.size() == 0) && converged;
      }

      List<String> sorted = Lists.newArrayList(mergedPredicates);

      // A numeric position on the left sorts first; otherwise shorter predicates come first, so
      // [*] precedes longer attribute clauses.
      Collections.sort(sorted, new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
          if (a.equals(b)) {
            return 0;
          }
          Integer aPosition = parsePosition(a);
          if (aPosition != null) {
            return -1;
          } else {
            return a.length() - b.length() > 0 ? 1 : -1;
          }
        }
      });

      // The tag is a's, which equals b's at this point.
      merged.add(tagName + Joiner.on("").join(sorted));
    }

    return new ReducedXPath(pathJoiner.join(merged), converged, failed);
  }

}
