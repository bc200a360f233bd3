/*
 * Reduces lists of XPath strings, one list per selection, to a single XPath union. commonXPath
 * deep-copies its input and then takes one of two paths. Without partial matching it cuts each
 * list to a depth shared with similar lists; with partial matching it drops lists that overlap
 * others. After that it deduplicates the lists, trims leading steps and maps each normalized xpath
 * to its successor. It then merges selectors through XPathMerger until the selector set stops
 * changing, and joins the normalized results with "|", deepest first. generalizeXPath and
 * generalizeSelections reuse the same normalizeXPaths and joinByDepth steps on "|"-separated
 * strings.
 */
package app.webquery;

import app.regex.PatternReplacer;
import app.regex.RegexPattern;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syvifen.builder.data.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.json.JsonCodec;
import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

public class XPathBuilder {
	private static final RegexPattern notColspanFilter = new RegexPattern("not\\(@colspan\\)");
	private static final RegexPattern predicateFilter = new RegexPattern("\\[(?:not\\(@\\w+\\) or @\\w+|@\\w+ or not\\(@\\w+\\))\\]");
	private static final RegexPattern pipePattern = new RegexPattern("\\|");
	private static final RegexPattern normalizeStylePattern = new RegexPattern("normalize-space\\(@style\\)=\".*?\"");
	private static final Joiner pipeJoiner = Joiner.on("|");

	/**
	 * Returns null for null input or when no selector survives, "." for the context node, and
	 * otherwise a "|"-joined union. allowPartialMatch also acts as keepChildElement when
	 * normalizing, so results with partial matching are made relative.
	 */
	public final String commonXPath(boolean allowPartialMatch, List<List<String>> xpaths) {
		if (xpaths == null)
			return null;

		// Make a deep clone because the input value will be changed
		xpaths = new JsonCodec().deepCopy(xpaths);
		if (!allowPartialMatch) {
			List<List<String>> remaining = xpaths;
			// Drop a leading selector that is only two levels deep
			for (List<String> selectionXPaths : remaining) {
				// Splitting "/html/body" gives three pieces ("", "html", "body"), so only a
				// two-step leading path is dropped, and only when the list has more entries.
				if (selectionXPaths.size() > 1 && selectionXPaths.get(0).split("/").length == 3)
					selectionXPaths.remove(0);
			}
			List<List<String>> generalized = Lists.newArrayList();
			List<List<String>> others;
			// Each pass generalizes the lists whose last xpath falls under that pass's prefix,
			// then repeats on the rest via others.
			for (; remaining.size() > 0; remaining = others) {
				// Find the longest common prefix of the last selectors
				String commonPrefix = null;
				boolean hasEmpty = false;
				for (List<String> selectionXPaths : remaining) {
					if (selectionXPaths.size() == 0) {
						hasEmpty = true;
						break;
					}
					// Keeps the deepest prefix that any list's last xpath shares with another
					// list's last xpath.
					String candidate = commonPathPrefix(selectionXPaths.get(selectionXPaths.size() - 1), remaining, true);
					if (candidate != null && (commonPrefix == null || commonPrefix.split("/").length < candidate.split("/").length))
						commonPrefix = candidate;
				}
				// The prefix "" matches every string, so all remaining non-empty lists are handled
				// in this pass.
				if (hasEmpty)
					commonPrefix = "";
				// commonPathPrefix returns null only when every last xpath equals the target, so
				// identical endings keep their lists unchanged.
				if (commonPrefix == null) {
					generalized.addAll(remaining);
					break;
				}

				String prefix = commonPrefix;
				for (List<String> selectionXPaths : remaining) {
					if (selectionXPaths.isEmpty())
						continue;
					// If a last xpath is a strict prefix of the prefix, the prefix shrinks to it
					// minus its trailing index, e.g. prefix "/body/div[2]/ul" with last
					// "/body/div[2]" becomes "/body/div".
					String last = removeNonIndexPredicates(selectionXPaths.get(selectionXPaths.size() - 1));
					if (!prefix.equals(last) && prefix.startsWith(last))
						prefix = last.replaceFirst("\\[\\d+\\]$", "");
				}

				// Split the xpaths into those below the prefix and the rest
				int depth = prefix.split("/").length;
				List<List<String>> matching = Lists.newArrayList();
				others = Lists.newArrayList();
				Set<List<String>> suffixes = Sets.newHashSet();
				for (List<String> selectionXPaths : remaining) {
					if (selectionXPaths.isEmpty())
						continue;
					String last = selectionXPaths.get(selectionXPaths.size() - 1);
					if (removeNonIndexPredicates(last).startsWith(prefix)) {
						// extraSteps is how far the last xpath reaches below the prefix; that many
						// trailing steps are taken from every xpath in the list, and tails of two
						// characters or fewer are discarded.
						int extraSteps = last.split("/").length - depth;
						List<String> suffix = Lists.newArrayList();
						for (String xpath : selectionXPaths) {
							List<String> parts = Arrays.asList(xpath.split("/"));
							String tail;
							if (parts.size() - extraSteps >= 0 && (tail = Joiner.on("/").join(parts.subList(parts.size() - extraSteps, parts.size()))).length() > 2)
								suffix.add(tail);
						}
						// Because suffixes is a set, lists with equal suffix lists count once, and
						// a single distinct suffix list takes the else branch.
						suffixes.add(suffix);
						matching.add(selectionXPaths);
					} else {
						others.add(selectionXPaths);
					}
				}

				// Extend the depth by the part the suffixes have in common
				String suffixPrefix = null;
				if (suffixes.size() != 1) {
					String common = null;
					// Several suffix lists: their path prefixes are intersected character by
					// character, not step by step.
					for (List<String> suffix : suffixes) {
						// An empty suffix list means some list has nothing below the prefix, so
						// the depth is not extended.
						if (suffix.size() == 0) {
							suffixPrefix = "";
							break;
						}
						String candidate = commonPathPrefix(suffix.get(suffix.size() - 1), suffixes, false);
						if (candidate != null) {
							if (common == null) {
								common = candidate;
							} else {
								int len = Math.min(common.length(), candidate.length());
								int shared = 0;
								while (shared < len && common.charAt(shared) == candidate.charAt(shared))
									shared++;
								common = common.substring(0, shared);
							}
						}
					}
					if (suffixPrefix == null)
						suffixPrefix = common == null ? "" : common;
				} else {
					List<String> suffix = suffixes.iterator().next();
					suffixPrefix = suffix.size() == 0 ? "" : suffix.get(suffix.size() - 1);
				}
				// For example, a shared suffix "li/a" adds 2 to depth.
				String extra = suffixPrefix.replaceFirst("^/", "");
				if (!extra.isEmpty())
					depth += extra.split("/").length;

				// Cut the matching xpaths down to the computed depth
				for (List<String> selectionXPaths : matching) {
					String last = selectionXPaths.get(selectionXPaths.size() - 1);
					// The same number of trailing steps is cut from every xpath in the list; heads
					// of two characters or fewer are dropped.
					int extraSteps = last.split("/").length - depth;
					if (extraSteps != 0) {
						List<String> trimmed = Lists.newArrayList();
						for (String xpath : selectionXPaths) {
							List<String> parts = Arrays.asList(xpath.split("/"));
							String head;
							if (parts.size() - extraSteps >= 0 && (head = Joiner.on("/").join(parts.subList(0, parts.size() - extraSteps))).length() > 2)
								trimmed.add(head);
						}
						generalized.add(trimmed);
					} else {
						generalized.add(selectionXPaths);
					}
				}
			}
			xpaths = generalized;
		} else {
			// Remove xpaths that are completely overlapping with other xpath sets
			int i = 0;
			// A list is removed when any of its xpaths starts with any xpath of another list. i is
			// not advanced after a removal, because the next list shifts into position i.
			while (i < xpaths.size()) {
				boolean found = false;
				int j = 0;
				allxpaths: while (j < xpaths.size()) {
					if (i != j) {
						List<String> current = xpaths.get(i);
						List<String> other = xpaths.get(j);
						for (int ix = 0; ix < current.size(); ++ix) {
							String xpath = current.get(ix);
							for (int iy = 0; iy < other.size(); ++iy) {
								if (xpath.startsWith(other.get(iy))) {
									found = true;
									break allxpaths;
								}
							}
						}
					}
					++j;
				}
				if (found)
					xpaths.remove(i);
				else
					++i;
			}
		}

		// The set round trip removes lists that are equal element by element, but list order is
		// not kept.
		xpaths = Lists.newArrayList(Sets.newHashSet(xpaths));
		// Remove non-generic tags at the beginning of xpaths
		boolean modified;
		// A list j loses all its steps before inner step ix when that step, stripped of
		// predicates, strictly extends another list's first step. For example, first "/body/div"
		// turns ["/body","/body/div/ul","/body/div/ul/li"] into its last two entries. Every change
		// removes elements, and the scan restarts until a pass changes nothing.
		do {
			modified = false;
			for (int i = 0; i < xpaths.size() && !modified; ++i) {
				if (xpaths.get(i).isEmpty())
					continue;
				String first = xpaths.get(i).get(0);
				for (int j = 0; j < xpaths.size() && !modified; ++j) {
					if (i == j)
						continue;
					List<String> selectionXPaths = xpaths.get(j);
					for (int ix = 1; ix < selectionXPaths.size() - 1; ++ix) {
						String tag = stripPredicates(selectionXPaths.get(ix));
						String firstTag = stripPredicates(first);
						if (!tag.equals(firstTag) && tag.startsWith(firstTag)) {
							for (int k = 0; k < ix; ++k)
								selectionXPaths.remove(0);
							modified = true;
							break;
						}
					}
				}
			}
		} while (modified);

		// For each xpath, remember the first selector and the selector following each one
		Set<String> selectors = Sets.newHashSet();
		// If two lists share a key, the later list's successor overwrites the earlier one.
		Map<String, String> nextSelector = Maps.newHashMap();
		for (List<String> selectionXPaths : xpaths) {
			if (selectionXPaths == null || selectionXPaths.isEmpty())
				continue;
			selectors.add(normalizeXPath(selectionXPaths.get(0)));
			for (int i = 0; i < selectionXPaths.size() - 1; ++i)
				nextSelector.put(normalizeXPath(selectionXPaths.get(i)), normalizeXPath(selectionXPaths.get(i + 1)));
		}

		// Try to combine xpaths while it is fruitful
		Set<String> failed = Collections.emptySet();
		Set<String> firstSelectors;
		// Each round merges the current selectors. An entry that converged, or whose failures were
		// all failures last round, keeps its xpaths; otherwise each xpath is replaced by its
		// successor so the next round retries one step deeper. The loop stops when a round yields
		// the set it started with.
		do {
			Set<String> newFirstSelectors = Sets.newHashSet();
			Set<String> oldFirstSelectors = Sets.newHashSet(selectors);
			Set<String> lastFailed = Sets.newHashSet(failed);
			failed = Sets.newHashSet();

			XPathMerger merger = new XPathMerger(selectors);
			Map<String, ReducedXPaths> reduced = new HashMap<>();
			while (merger.selectors.size() > 0) {
				String selector = merger.selectors.iterator().next();
				merger.selectors.remove(selector);
				merger.merge(reduced, selector);
			}
			// These keys from the final round are what get converted to text.
			firstSelectors = Sets.newHashSet(reduced.keySet());
			for (ReducedXPaths rx : reduced.values()) {
				if (rx.converged || lastFailed.containsAll(rx.failed)) {
					newFirstSelectors.addAll(rx.xpaths);
				} else {
					failed.addAll(rx.failed);
					for (String xpath : rx.xpaths) {
						String next = nextSelector.get(xpath);
						if (next == null) {
							// Keep the selector if it has no child xpath (no successor object)
							newFirstSelectors.add(xpath);
						} else {
							newFirstSelectors.add(next);
						}
					}
				}
			}

			if (newFirstSelectors.equals(oldFirstSelectors))
				break;
			else
				selectors = newFirstSelectors;
		} while (true);
		if (firstSelectors.size() == 0)
			return null;
		else if (firstSelectors.size() == 1) {
			String selector = firstSelectors.iterator().next();
			// A lone "/" selector means the whole document.
			if (selector.equals("/"))
				return ".";
		}

		// Convert the xpath set into text
		Set<String> finalXPaths = Sets.newHashSet();
		for (String selector : firstSelectors) {
			finalXPaths.add(new XPathMerger().toXPath(selector));
		}
		finalXPaths = normalizeXPaths(allowPartialMatch, finalXPaths);
		if (finalXPaths.contains("."))
			return ".";
		else {
			// Rewrites "//body", "//html//body", or either with a leading ".", to the absolute
			// "/html/body".
			return joinByDepth(finalXPaths).replaceAll("\\.?(//html)?//body", "/html/body");
		}
	}

	/** Returns a (relative) XPath which is the common prefix of the input target and xpaths. */
	private String commonPathPrefix(String target, Collection<List<String>> xpaths, boolean mightHaveWildcard) {
		String commonPrefix = null;
		for (List<String> xpath : xpaths) {
			if (xpath.size() == 0)
				return "";

			String candidate = xpath.get(xpath.size() - 1);
			if (target.equals(candidate))
				continue;

			// Steps are compared without non-index predicates. The method returns "" if any list
			// is empty, and null when every last xpath equals target.
			String targetSteps[] = removeNonIndexPredicates(target).split("/");
			String candidateSteps[] = removeNonIndexPredicates(candidate).split("/");
			int n = Math.min(targetSteps.length, candidateSteps.length);
			int k = 0;
			for (; k < n && targetSteps[k].equals(candidateSteps[k]); k++);
			String prefix = Joiner.on('/').join(Arrays.asList(targetSteps).subList(0, k));
			/* target = "/body/div[2]/div[2]/div[2]/div/div[3]"
			 * xpath  = "/body/div[2]/div[2]/div[3]/div/div[3]"
			 * There shall be common prefix "/body/div[2]/div[2]/div".
			 * (<div>'s are not **real** non-index predicates, e.g. [@id=""] */
			if (mightHaveWildcard && k < n && targetSteps[k].split("\\[")[0].equals(candidateSteps[k].split("\\[")[0]))
				prefix += "/" + targetSteps[k].split("\\[")[0];
			// On ties the earlier, shorter-or-equal prefix is kept.
			if (commonPrefix == null || prefix.split("/").length > commonPrefix.split("/").length) {
				commonPrefix = prefix;
			}
		}
		return commonPrefix;
	}

	private static String stripPredicates(String xpath) {
		// For example, "./div[2]/a[@x]" becomes "/div/a".
		return xpath.replaceFirst("^\\.", "").replaceAll("\\[.*?\\]", "");
	}

	/** Removes every predicate except the [n] index ones. */
	private static String removeNonIndexPredicates(String xpath) {
		// The lookahead spares index predicates, so "div[2][@id='x']" becomes "div[2]".
		return xpath.replaceAll("\\[(?!\\d+]).*?\\]", "");
	}

	/**
	 * Used as the key for selectors and nextSelector, so paths that differ only in tag case or
	 * style value collapse together.
	 */
	private static String normalizeXPath(String xpath) {
		xpath = normalizeStylePattern.replaceAll(xpath, "@style");
		xpath = lowercaseTags(xpath);
		return xpath;
	}

	public static String generalizeXPath(boolean keepChildElement, String xpaths) {
		if (xpaths == null)
			return null;
		else {
			// Duplicates collapse in the set before being rejoined deepest first.
			Set<String> normalized = normalizeXPaths(keepChildElement, Arrays.asList(pipePattern.split(xpaths)));
			return joinByDepth(normalized);
		}
	}

	private static Set<String> normalizeXPaths(boolean keepChildElement, Collection<String> xpaths) {
		Set<String> finalXPaths = new HashSet<>(xpaths.size());
		for (String xpath : xpaths) {
			xpath = xpath.replace("[*]", "");
			xpath = lowercaseTags(xpath);
			xpath = normalizeStylePattern.replaceAll(xpath, "@style");
			// This runs before the colspan widening, so "[not(@colspan) or @x]" is deleted whole
			// rather than widened.
			xpath = predicateFilter.replaceAll(xpath, "");
			xpath = notColspanFilter.replaceAll(xpath, "not(@colspan) or normalize-space(@colspan)=\"1\"");
			if (!keepChildElement) {
				finalXPaths.add(xpath);
			} else {
				if (xpath.equals("/"))
					finalXPaths.add(".");
				else if (xpath.startsWith("."))
					finalXPaths.add(xpath);
				else
					finalXPaths.add("." + xpath);
			}
		}
		return finalXPaths;
	}


	/** Joins xpaths, putting the longest ones first. */
	private static String joinByDepth(Set<String> xpaths) {
		if (xpaths == null)
			return null;
		else {
			ArrayList<String> sorted = new ArrayList<>(xpaths);
			Collections.sort(sorted, new Comparator<String>() { // longest first
				private int depth(String a) {
					int depth = 0;
					// Counts "/" characters, so "//" counts as two.
					for (int idx = -1; (idx = a.indexOf('/', idx + 1)) >= 0; ++depth);
					return depth;
				}
				@Override
				public int compare(String a, String b) {
					// The sort is stable, so paths of equal depth keep the set's iteration order.
					return depth(b) - depth(a);
				}
			});
			return pipeJoiner.join(sorted);
		}
	}

	private static String lowercaseTags(String xpath) {
		// Lowercases the letters right after each slash, e.g. "/HTML/Body[@ID]" becomes
		// "/html/body[@ID]"; attribute names are left alone.
		return new PatternReplacer(new RegexPattern("/[A-Za-z]+"), new Substitution() {
			@Override
			public final void appendSubstitution(MatchResult match, TextBuffer result) {
				result.append(match.group(0).toLowerCase());
			}
		}).replaceAll(xpath);
	}

	/** Given a collection of selected fields, quickly find any shared XPaths. */
	public static String generalizeSelections(Collection<Selection> selections) {
		// Only the first xpath of each selection is used. Selections with null or empty lists are
		// skipped, and if all are skipped the result is "".
		Set<String> generalized = new HashSet<>();
		for (Selection selection : selections)
			if (selection.getXpaths() != null && selection.getXpaths().size() > 0) {
				String xpath = selection.getXpaths().get(0);
				generalized.add(XPathBuilder.generalizeXPath(false, xpath));
			}
		return XPathBuilder.joinByDepth(generalized);
	}
}
