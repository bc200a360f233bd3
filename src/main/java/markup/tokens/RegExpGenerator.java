/*
 * Derives one regular expression that, run over each example's full text, picks out exactly the
 * selected part of every example, using nearby tokens as lookbehind and lookahead context.
 * generate normalizes and tokenizes the examples, and collectExamples records anchoring state and
 * groups examples by full text. Then up to eleven rounds of buildRegexes each pick a target regex,
 * shorten the context in refine and mergeCommonPrefixes, and test full patterns in
 * evaluatePattern. A pattern that reproduces the expected selections is reported by throwing a
 * ReRunException that carries it; testRegexes ranks these and generate returns the winner's regex.
 * Targets, context lists and container groups are filled by generate and never cleared, and match
 * results are cached per pattern and text.
 */
package markup.tokens;

import app.regex.RegexPattern;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.UncheckedExecutionException;

import app.multimap.ListMultimap;
import app.regex.PatternCache;
import app.regex.PatternCache.CompiledPattern;
import app.regex.RegexTimeoutException;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.regex.PatternSyntaxException;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a regular expression, with lookbehind and lookahead context, that
 * finds the selected part of each example.
 */
public class RegExpGenerator {

	/**
	 * Joins alternatives with the regex alternation bar; used for target literals, candidate keys
	 * and context alternatives.
	 */
	private static final Joiner pipeJoiner = Joiner.on("|");

	/**
	 * Shared immutable empty token list for examples with no text on one side.
	 */
	@SuppressWarnings("unchecked")
	private static final List<String> emptyList = Collections.emptyList();

	static final Logger logger = LoggerFactory.getLogger(RegExpGenerator.class);

	/**
	 * Index of the final round: generate runs rounds 0 through 10, and round 10 is marked last,
	 * which enables the .*? and escaped-literal fallbacks.
	 */
	private int maxIterations = 10;

	/**
	 * Cap on tokens kept on each side of a selection; an example with this many tokens or more on
	 * a side makes that side non-anchorable, since its context may have been cut.
	 */
	private int maxTokens = 10;

	/**
	 * Shortest prefix length refine merges down to; generate raises it to 1 when a normalized
	 * target is blank, so empty prefixes are then never merged.
	 */
	private int minTokens = 0;

	/**
	 * Passed to the tokenizer's generalizeCandidates when several candidate keys remain.
	 */
	public int minCount = 1;

	private Collection<Example> examples;

	private RegexStrategy tokenizer;

	private Collection<InternalExample> internalExamples;

	/**
	 * Null until an example is collected, then whether the last collected example had no before
	 * tokens; beginMixed records that examples disagreed, and the lookbehind builder checks
	 * beginMixed first.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private Boolean beginAnchored = null;

	@SuppressWarnings("FieldCanBeLocal")
	private Boolean beginMixed = false;

	/**
	 * Same as beginAnchored and beginMixed, for the after side and the lookahead builder.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private Boolean endAnchored = null;

	@SuppressWarnings("FieldCanBeLocal")
	private Boolean endMixed = false;

	/**
	 * Distinct normalized selected texts of all collected examples.
	 */
	private Set<String> targets = new HashSet<>();

	/**
	 * Examples grouped by normalized full text, so each text is matched once per pattern; each
	 * group is kept sorted by before-token count.
	 */
	private Map<String, List<InternalExample>> examplesByContainer = Maps
			.newHashMap();

	/**
	 * Before-context token lists of examples that have any, stored nearest-token-first.
	 */
	private List<List<String>> beforeTokenLists = new ArrayList<>();

	/**
	 * After-context token lists of examples that have any, in text order.
	 */
	private List<List<String>> afterTokenLists = new ArrayList<>();

	/**
	 * Candidate map, regex to targets, from the previous round; an unchanged map in the next round
	 * forces that round to be treated as last.
	 */
	private ListMultimap<String, String> candidates;

	/**
	 * Regexes to try in the current round, in priority order.
	 */
	private List<String> regexes;

	/**
	 * When set, .*? is offered every round and only results where every text matched exactly are
	 * accepted.
	 */
	public boolean generalize;

	/**
	 * When set, the result is an alternation of all escaped targets instead of per-example
	 * candidates.
	 */
	public boolean useAllTargets;

	/**
	 * True when no example's before context reached maxTokens, so a ^ anchor can be tried.
	 */
	private boolean beginAnchorable;

	private boolean endAnchorable;

	/**
	 * Chooses a real lookbehind for the before context; otherwise it is a non-capturing group that
	 * becomes part of the match.
	 */
	public boolean useLookbehind;

	/**
	 * Skips context collection and leaves every anchor flag false.
	 */
	public boolean excludeTargets;

	/**
	 * Used as the only candidate when set and useAllTargets is off.
	 */
	public String fixedRegex;

	/**
	 * Reset to 10,000,000 at the start of each evaluatePattern call.
	 */
	long matchBudget;

	/**
	 * Match results keyed by compiled pattern and full text, at most 1000 entries, loaded by a
	 * MatchLoader given this generator.
	 */
	private final LoadingCache<ReRun, ReRunResult> compiledCache = CacheBuilder
			.newBuilder().maximumSize(1000).build(new MatchLoader(this));

	/**
	 * Lets generate go on even when no example has any context.
	 */
	public boolean noSearch;

	/**
	 * Stores the tokenizer and examples; nothing is computed until generate.
	 */
	public RegExpGenerator(RegexStrategy tokenizer,
			Collection<Example> examples) {
		this.tokenizer = tokenizer;
		this.examples = examples;
	}

	/**
	 * Returns the found regex, or null when there is nothing to learn from or no round succeeds. A
	 * round's success arrives as a ReRunException whose regex is returned at once, so earlier
	 * rounds, built from each example's earlier candidate regexes, win over later ones.
	 */
	public final String generate() {
		// Whitespace-only before and after text on every example leaves no context to learn from,
		// unless noSearch or useAllTargets make context unneeded.
		if (!noSearch && !useAllTargets && isEmptyExamples(this.examples)) {
			return null;
		}
		val internalExamples = new ArrayList<InternalExample>(examples.size());
		boolean beginOk = true;
		boolean endOk = true;
		for (val ex : examples) {
			// Null examples and those without a selection are skipped and never become targets.
			if (ex != null && ex.selected != null) {
				// Missing context is treated as empty text so the concatenation and length checks
				// below work.
				String after = ex.after;
				if (after == null) {
					after = "";
				}
				String before = ex.before;
				if (before == null) {
					before = "";
				}
				val ie = new InternalExample();
				ie.before = tokenizer.normalize(before);
				// The container is the full text the regex will run over; examples sharing it are
				// matched together.
				ie.container = tokenizer
						.normalize(before + ex.selected + after);
				ie.target = tokenizer.normalize(ex.selected);
				if (ie.target.trim().isEmpty()) {
					minTokens = 1;
				}
				// After tokens keep text order; before tokens are reversed so index 0 is the token
				// next to the selection, and both are cut to maxTokens. Example: before text with
				// tokens x, y, z is stored as z, y, x.
				ie.afterTokens = after.length() == 0 ? emptyList : tokenize(
						tokenizer, after, false, maxTokens);
				// One example reaching maxTokens on a side makes that side non-anchorable for all
				// examples.
				endOk = endOk && ie.afterTokens.size() < maxTokens;
				ie.beforeTokens = before.length() == 0 ? emptyList : tokenize(
						tokenizer, before, true, maxTokens);
				beginOk = beginOk && ie.beforeTokens.size() < maxTokens;
				// Ordered candidate regexes for this target; round i of buildRegexes uses entry i.
				ie.regExps = tokenizer.candidateRegexes(ie.target,
						ie.beforeTokens, ie.afterTokens, examples.size());
				ie.example = ex;
				internalExamples.add(ie);
			}
		}
		beginAnchorable = beginOk;
		endAnchorable = endOk;
		this.internalExamples = internalExamples;
		collectExamples();
		// No usable example produced a target.
		if (targets.size() == 0) {
			return null;
		}
		// Without any context tokens a lookaround cannot tell selections apart, unless one of
		// these modes makes context unneeded.
		if (!noSearch && !excludeTargets && !useAllTargets
				&& isEmptyCollection(beforeTokenLists)
				&& isEmptyCollection(afterTokenLists)) {
			return null;
		}
		// Rounds run from 0 to maxIterations inclusive; buildRegexes reports success by throwing,
		// and a round that returns normally moves on to the next.
		for (int i = 0; i <= maxIterations; i++) {
			try {
				buildRegexes(i);
			} catch (ReRunException e) {
				return e.re;
			}
		}
		return null;
	}

	/**
	 * Sets the anchor flags and fills the context lists, targets and per-container groups from
	 * internalExamples; it must run after internalExamples is set and before any pattern is built.
	 */
	private void collectExamples() {
		if (excludeTargets) {
			beginAnchored = false;
			endAnchored = false;
			endMixed = false;
			beginMixed = false;
			beginAnchorable = false;
			endAnchorable = false;
		}
		for (val ie : internalExamples) {
			if (excludeTargets == false) {
				if (isEmptyCollection(ie.beforeTokens)) {
					if (Boolean.FALSE.equals(beginAnchored)) {
						beginMixed = true;
					}
					beginAnchored = true;
				} else {
					if (Boolean.TRUE.equals(beginAnchored)) {
						beginMixed = true;
					}
					beginAnchored = false;
					beforeTokenLists.add(ie.beforeTokens);
				}
				if (isEmptyCollection(ie.afterTokens)) {
					if (Boolean.FALSE.equals(endAnchored)) {
						endMixed = true;
					}
					endAnchored = true;
				} else {
					if (Boolean.TRUE.equals(endAnchored)) {
						endMixed = true;
					}
					endAnchored = false;
					afterTokenLists.add(ie.afterTokens);
				}
			}
			// Duplicate targets collapse in the set.
			targets.add(ie.target);
			List<InternalExample> list = examplesByContainer.get(ie.container);
			if (list == null) {
				list = Lists.newArrayList();
				examplesByContainer.put(ie.container, list);
			}
			list.add(ie);
			// Re-sorted after every add so each container's examples run from fewest to most
			// before tokens.
			Collections.sort(list, new Comparator<InternalExample>() {
				@Override
				public int compare(InternalExample first, InternalExample second) {
					return Ints.compare(first.beforeTokens.size(),
							second.beforeTokens.size());
				}
			});
		}
	}

	/**
	 * True for null or empty input, or when every example's before and after are null or
	 * whitespace only. Elements must be non-null here, as their fields are read directly.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isEmptyExamples(Collection<Example> examples) {
		if (examples == null || examples.size() == 0) {
			return true;
		}
		for (Example example : examples) {
			if (isBlank(example.after) && isBlank(example.before)) {
				continue;
			} else {
				return false;
			}
		}

		return true;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * One round: chooses the regexes to try for round i and tests them, with testRegexes throwing
	 * ReRunException on success. Returns normally when nothing qualified or there is nothing to
	 * test.
	 */
	private void buildRegexes(final int i) throws ReRunException {
		boolean last = i == maxIterations;
		// Escaped duplicates collapse, then longer literals go first because alternation takes the
		// first alternative that matches; with ab listed before abc, the text abc would only yield
		// ab.
		if (useAllTargets) {
			val escapedTargets = new HashSet<String>();
			for (String t : targets) {
				escapedTargets.add(RegexPattern.escape(t));
			}
			val alternatives = new ArrayList<>(escapedTargets);
			Collections.sort(alternatives, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o2.length() - o1.length();
				}
			});

			regexes = Arrays.asList("(?:" + pipeJoiner.join(alternatives) + ")");
		} else {
			if (fixedRegex == null) {
				final ListMultimap<String, String> expressions = new ListMultimap<>(
						new HashMap<String, Collection<String>>());
				// Each example contributes its i-th candidate, or its last one once i runs past
				// its list; examples without candidates are left out. Example: candidates [\d+,
				// \w+] with i = 3 give \w+.
				for (val ie : internalExamples) {
					if (ie.regExps.size() > 0) {
						String regExp;
						if (i < ie.regExps.size()) {
							regExp = ie.regExps.get(i);
						} else {
							regExp = ie.regExps.get(ie.regExps.size() - 1);
						}
						expressions.put(regExp, ie.target);
					}
				}
				// Merges keys whose regex already matches another key's targets, leaving fewer
				// alternatives.
				expandCandidates(expressions);

				// if the candidates haven't changed, we've already tried
				// everything...
				if (expressions.equals(candidates)) {
					last = true;
				}
				candidates = expressions;
				// combineCandidates may replace the candidates field with the tokenizer's
				// generalized map, which is then what the next round compares against.
				val regexCandidate = combineCandidates();
				regexes = buildCandidates(regexCandidate, last);
			} else {
				regexes = Arrays.asList(fixedRegex);
			}
		}
		if (regexes.size() == 0) {
			return;
		}
		testRegexes(last);
	}

	/**
	 * Orders the regexes to try: .*? first when allowed, then the combined candidate, then each
	 * known tokenizer pattern that fully matches all targets, and on the last round with a single
	 * target its escaped literal. Repeats of earlier entries are left out.
	 */
	private List<String> buildCandidates(final String regexCandidate,
			final boolean last) {
		final List<String> regexes = new ArrayList<>();
		// The catch-all is offered only on the last round or when generalizing, and only if some
		// example has context to pin it down.
		if ((last || generalize) && !isEmptyExamples(examples)) {
			regexes.add(".*?");
		}
		if (regexCandidate != null && !regexes.contains(regexCandidate)) {
			regexes.add(regexCandidate);
		}
		for (String r : tokenizer.knownPatterns()) {
			if (!regexes.contains(r)) {
				boolean good = matchesAll(r, targets);
				if (good) {
					regexes.add(r);
				}
			}
		}
		if (targets.size() == 1 && last) {
			regexes.add(RegexPattern.escape(targets.iterator().next()));
		}
		return regexes;
	}

	/**
	 * Full-match test against each trimmed target; exceeding the iteration limit counts as no
	 * match, and an empty target set yields true.
	 */
	private boolean matchesAll(final String regexCandidate,
			final Set<String> targets) {
		val compiled = compile(regexCandidate);
		for (String target : targets) {
			try {
				final boolean matches = compiled.matcher(target.trim(),
						PatternCache.iterationLimit()).matches();
				if (!matches) {
					return false;
				}
			} catch (RegexTimeoutException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries every regex of the round and throws the best success found, or returns when none
	 * qualifies.
	 */
	private void testRegexes(final boolean last) throws ReRunException {
		ReRunException bestException = null;
		ReRunException bestGeneralizedException = null;
		List<ReRunException> generalizedExceptions = new ArrayList<>();
		List<ReRunException> exceptions = new ArrayList<>();
		for (val rex : regexes) {
			try {
				// refine throws at its first successful context combination; only if none succeeds
				// is the bare target group evaluated with a context size of 0. The last round
				// never generalizes.
				refine(rex, last ? false : generalize);
				if (!rex.equals(".*?")) {
					final String targetGroup = tokenizer.targetGroup(rex);
					final CompiledPattern compiledPattern = compile(targetGroup);
					evaluatePattern(compiledPattern,
							10000000L, last ? false : generalize,
							0);
				}
			} catch (ReRunException e) {
				// When generalizing, only results where every text matched exactly are ranked;
				// others are dropped.
				if (generalize) {
					if (e.exact) {
						generalizedExceptions.add(e);
						// A result with shorter context replaces the best if the best's ops exceed
						// a fifth of its own; otherwise it replaces the best only with equal
						// context and fewer ops. Example: best context 4 with 100 ops, new context
						// 2 with 400 ops: 100 > 80, so the new one wins; with 600 ops it does not.
						adjustBest: {
							if (bestGeneralizedException != null) {
								if (e.surroundingLength < bestGeneralizedException.surroundingLength
										&& (double) bestGeneralizedException.ops > 0.2 * (double) e.ops
										) {
									break adjustBest;
								}
								if (e.surroundingLength
										!= bestGeneralizedException.surroundingLength
										|| bestGeneralizedException.ops <= e.ops) {
									continue;
								}
							}
						}
						bestGeneralizedException = e;
					}
				} else {
					// Without generalizing, a result replaces the best when it has fewer matches,
					// or fewer ops with no fewer matches.
					if (bestException != null) {
						if (bestException.matches <= e.matches) {
							if (bestException.ops > e.ops) {
								bestException = e;
							}
						} else {
							bestException = e;
						}
					} else {
						bestException = e;
					}
					exceptions.add(e);
				}
			}
		}
		// An exact generalized result wins over everything; other results end the search only on
		// the last round or when not generalizing.
		if (bestGeneralizedException != null) {
			throw bestGeneralizedException;
		}
		if (last || !generalize) {
			if (bestException != null) {
				throw bestException;
			}
		}
	}

	/**
	 * Shortens the context lists for this candidate, then tries anchor combinations in priority
	 * order; the first that reproduces every selection throws ReRunException. Works on copies so
	 * the collected lists stay intact for other candidates and rounds.
	 */
	private void refine(final String regexCandidate, boolean suppressLookaround)
			throws ReRunException {
		final String targetGroup = tokenizer.targetGroup(regexCandidate);
		List<List<String>> beforeTokens = copyTokens(beforeTokenLists);
		List<List<String>> afterTokens = copyTokens(afterTokenLists);
		// Prefix length i starts at maxTokens and drops by one only after a pass changes neither
		// side, so each length is merged until stable. The before side is merged first, and the
		// after side is then tested against the new lookbehind.
		refine: {
			if (isEmptyCollection(beforeTokens)
					&& isEmptyCollection(afterTokens)) {
				break refine;
			}
			int i = maxTokens;
			while (i >= minTokens) {
				final String beforeKey = buildLookbehind(beforeTokens, false);
				final String afterKey = buildLookahead(afterTokens, false);
				beforeTokens = mergeCommonPrefixes(beforeTokens, targetGroup,
						true, i, afterKey, suppressLookaround);
				final String newBeforeKey = buildLookbehind(beforeTokens, false);
				afterTokens = mergeCommonPrefixes(afterTokens, targetGroup,
						false, i, newBeforeKey,
						suppressLookaround);
				final String newAfterKey = buildLookahead(afterTokens, false);
				// move on to shorter prefixes only once neither side changes
				if (beforeKey.equals(newBeforeKey) && afterKey.equals(newAfterKey)) {
					i--;
				}
			}
		}
		// Anchored combinations go first: both ends with exact results, then start only, then end
		// only with exact results, then none. A side is tried anchored only when its context was
		// never cut and its anchored flag is not already true.
		if (beginAnchorable && !beginAnchored && endAnchorable
				&& !endAnchored) {
			tryCombination(targetGroup, beforeTokens, afterTokens, true, true,
					true);
		}
		if (beginAnchorable && !beginAnchored) {
			tryCombination(targetGroup, beforeTokens, afterTokens, true, false,
					false);
		}
		if (endAnchorable && !endAnchored) {
			tryCombination(targetGroup, beforeTokens, afterTokens, false, true,
					true);
		}
		tryCombination(targetGroup, beforeTokens, afterTokens, false, false,
				false);
	}

	/**
	 * Builds and evaluates one context combination; the context size is the token count on both
	 * sides and feeds the ranking in testRegexes. Runtime errors are ignored, while a success
	 * propagates as ReRunException.
	 */
	private void tryCombination(final String targetGroup,
			final List<List<String>> beforeTokens,
			final List<List<String>> afterTokens,
			final boolean includeBeforeAnchors,
			final boolean includeAfterAnchors, final boolean exactMatch)
			throws ReRunException {
		try {
			final String lookbehind = buildLookbehind(beforeTokens,
					includeBeforeAnchors);
			final String lookahead = buildLookahead(afterTokens,
					includeAfterAnchors);
			val fullPattern = lookbehind + targetGroup + lookahead;
			final CompiledPattern pattern = compile(fullPattern);
			int surroundingLength = totalSize(beforeTokens) + totalSize(afterTokens);
			evaluatePattern(pattern,
					10000000L, exactMatch,
					surroundingLength);
		} catch (RuntimeException e) {
			// a combination that fails to build or run is skipped
		}
	}

	private static int totalSize(final List<List<String>> tokenLists) {
		int totalSize = 0;
		for (val t : tokenLists) {
			totalSize += t.size();
		}
		return totalSize;
	}

	/**
	 * Compiles through PatternCache; on a syntax error or an unchecked error from the cache it
	 * logs and compiles a fixed literal text instead, so callers get a pattern object rather than
	 * an exception.
	 */
	private static PatternCache.CompiledPattern compile(String rex) {
		try {
			return PatternCache.compile(rex);
		} catch (PatternSyntaxException | UncheckedExecutionException e) {
			logger.warn("Couldn't form pattern", e);
			final String msg = ("___" + " DO NOT MATCH ANYTHING PLEASE "
					+ "___");
			return PatternCache.compile(msg);
		}
	}

	/**
	 * Gives refine its own outer and inner lists, since buildLookbehind replaces elements of the
	 * outer list while it works.
	 */
	private static List<List<String>> copyTokens(
			final List<List<String>> tokenLists) {
		final List<List<String>> copy = new ArrayList<>(
				tokenLists.size());
		for (List<String> list : tokenLists) {
			copy.add(new ArrayList<>(list));
		}
		return copy;
	}

	/**
	 * Tokenizes one side of an example; with reversed set the list is flipped before cutting, so
	 * the max tokens nearest the selection are kept. Example: tokens a, b, c, d with max 2 and
	 * reversed give d, c.
	 */
	private List<String> tokenize(final RegexStrategy tokenizer,
			final String fullText, final boolean reversed, final int max) {
		List<String> tokens = tokenizer.tokenize(fullText);
		if (tokens.isEmpty()) {
			return tokens;
		}
		// drop a leading empty token
		if (tokens.get(0).length() == 0) {
			tokens = tokens.subList(1, tokens.size());
		}
		if (reversed) {
			tokens = reverse(tokens);
		}
		if (tokens.size() > max) {
			tokens = tokens.subList(0, max);
		}
		return tokens;
	}

	/**
	 * Builds the lookahead: with mixed examples, the alternatives or end of text; with all
	 * anchored, only $; otherwise the alternatives, followed by $ when includeAtomics is set. An
	 * empty result means no lookahead. Tokens go in as regex text without escaping. Example: lists
	 * [a, b] and [c], unanchored, give (?=(?>a) ?(?>b) ?|(?>c) ?).
	 */
	private String buildLookahead(final List<List<String>> afterTokens,
			final boolean includeAtomics) {
		String afterKey = "";
		if (Boolean.TRUE.equals(endMixed)) {
			afterKey = afterKey + "(?:"
					+ joinAlternatives(tokenizer, afterTokens) + ")|$";
		} else if (Boolean.TRUE.equals(endAnchored)) {
			afterKey = afterKey + "$";
		} else {
			if (includeAtomics) {
				afterKey = afterKey + "(?:"
						+ joinAlternatives(tokenizer, afterTokens) + ")$";
			} else {
				afterKey = afterKey + joinAlternatives(tokenizer, afterTokens);
			}
		}
		if (afterKey.length() > 0) {
			afterKey = "(?=" + afterKey + ")";
		}
		return afterKey;
	}

	private static List<String> reverse(final List<String> tokens) {
		List<String> reversed = new ArrayList<>(tokens.size());
		for (int i = tokens.size() - 1; i >= 0; i--) {
			reversed.add(tokens.get(i));
		}
		return reversed;
	}

	private void reverseAll(final List<List<String>> beforeTokens) {
		for (int i = beforeTokens.size() - 1; i >= 0; i--) {
			beforeTokens.set(i, reverse(beforeTokens.get(i)));
		}
	}

	/**
	 * Builds the before context the same way with ^ in place of $, as a lookbehind when
	 * useLookbehind is set, else a non-capturing group preceded in the mixed case by a lazy .*?.
	 * Lists are stored nearest-first, so they are flipped to text order for building and flipped
	 * back before returning; the outer list must be modifiable.
	 */
	private String buildLookbehind(final List<List<String>> beforeTokens,
			final boolean includeAnchors) {
		reverseAll(beforeTokens);
		String beforeKey = "";
		if (Boolean.TRUE.equals(beginMixed)) {
			beforeKey = beforeKey
					+ (useLookbehind ? "" : ".*?")
					+ "(?:" + joinAlternatives(tokenizer, beforeTokens) + ")|^";
		} else if (Boolean.TRUE.equals(beginAnchored)) {
			beforeKey = beforeKey + "^";
		} else {
			if (includeAnchors) {
				beforeKey = beforeKey + "^(?:"
						+ joinAlternatives(tokenizer, beforeTokens) + ")";
			} else {
				beforeKey = beforeKey
						+ joinAlternatives(tokenizer, beforeTokens);
			}
		}
		if (beforeKey.length() > 0) {
			beforeKey = "(?" + (useLookbehind ? "<=" : ":") + beforeKey + ")";
		}
		reverseAll(beforeTokens);
		return beforeKey;
	}

	/**
	 * Merges context lists that share a leading run of tokens into that shorter run whenever the
	 * whole pattern still reproduces every selection, making the context as short and general as
	 * the examples allow. min is the shortest run considered and otherLookaroundRex the other
	 * side's fixed context.
	 */
	private List<List<String>> mergeCommonPrefixes(
			final List<List<String>> lists, final String candidate,
			final boolean isLookbehind, final int min,
			final String otherLookaroundRex, final boolean suppressLookaround) {
		// Ordered by count ascending, then longer lists first, then tokens in reverse order.
		final TreeSet<TokenList> tokenLists = new TreeSet<>(
				new Comparator<TokenList>() {
					@Override
					public int compare(TokenList first, TokenList second) {
						if (first.num != second.num) {
							return first.num - second.num;
						}
						final List<String> tokens1 = first.tokens;
						final List<String> tokens2 = second.tokens;
						final int sizeDiff = tokens1.size() - tokens2.size();
						if (sizeDiff != 0) {
							return -sizeDiff;
						}
						final Iterator<String> iterator1 = tokens1.iterator();
						final Iterator<String> iterator2 = tokens2.iterator();
						int result;
						do {
							boolean next = iterator1.hasNext();
							if (!next) {
								return 0;
							}
							result = iterator1.next().compareTo(iterator2.next());
						} while (result == 0);
						return -result;
					}
				});
		// Identical lists are kept once, with num counting their occurrences.
		Map<List<String>, TokenList> counter = new HashMap<>();
		for (List<String> tokens : lists) {
			TokenList counted = counter.get(tokens);
			if (counted == null) {
				counted = new TokenList();
				counted.tokens = tokens;
				counter.put(tokens, counted);
			} else {
				counted.num++;
			}
		}
		for (TokenList tokenList : counter.values()) {
			tokenLists.add(tokenList);
		}
		// Folds lists that extend a shorter kept list into it, adding their counts.
		coalesce(tokenLists);
		final Set<List<String>> rejectedPrefixes = new HashSet<>();
		final Set<List<String>> acceptedPrefixes = new HashSet<>();
		List<String> maxPrefix;
		// Each pass finds the longest accepted common prefix over all pairs, ties going to the
		// smaller combined count, then shortens one list to it and re-coalesces so the other folds
		// in. Example: [a, b, c] and [a, b, d] with min 2 give [a, b]; if accepted, they become
		// one list [a, b] with count 2.
		do {
			maxPrefix = null;
			TokenList tokenListForPrefix = null;
			int sum = -1;
			for (@SuppressWarnings("ForLoopReplaceableByForEach") final Iterator<TokenList> iterator = tokenLists
					.iterator(); iterator.hasNext(); ) {
				final TokenList tokenList = iterator.next();
				for (final TokenList value : tokenLists
						.tailSet(tokenList, false)) {
					if (tokenList.equals(value)) {
						continue;
					}
					final List<String> prefix = commonPrefix(tokenList.tokens,
							value.tokens);

					if (prefix.size() < min) {
						continue;
					}
					if (prefix.equals(maxPrefix)) {
						continue;
					}
					// Test outcomes are remembered by prefix, so a prefix is compiled and
					// evaluated at most once per call.
					if (!acceptedPrefixes.contains(prefix)) {
						if (rejectedPrefixes.contains(prefix)
								|| !testCandidate(candidate, tokenList, prefix,
										tokenLists, isLookbehind,
										otherLookaroundRex, suppressLookaround)) {
							rejectedPrefixes.add(prefix);
							continue;
						}
					}
					acceptedPrefixes.add(prefix);
					if (maxPrefix == null) {
						maxPrefix = prefix;
						tokenListForPrefix = tokenList;
						sum = tokenList.num + value.num;
					} else {
						if (maxPrefix.size() < prefix.size()
								|| (maxPrefix.size() == prefix.size() && // the tiebreaker...
								(sum < 0 || sum > tokenList.num
										+ value.num))) {
							maxPrefix = prefix;
							tokenListForPrefix = tokenList;
							sum = tokenList.num + value.num;
						}
					}
				}
			}
			// Removed before its tokens change and re-added after, because the set's order depends
			// on the tokens.
			if (maxPrefix != null && tokenListForPrefix != null) {
				tokenLists.remove(tokenListForPrefix);
				tokenListForPrefix.tokens = maxPrefix;
				tokenLists.add(tokenListForPrefix);
				coalesce(tokenLists);
			}
		} while (maxPrefix != null && maxPrefix.size() != 0);
		// Lists of four or more tokens are then cut by two tokens at a time while the pattern
		// still holds and over one token would remain. Example: a, b, c, d, e is tried as a, b, c
		// and stops there, since the next cut leaves only a.
		for (final TokenList tokenList : tokenLists) {
			if (tokenList.tokens.size() > 1) {
				// test and trim
				List<String> trimmed = new ArrayList<>(tokenList.tokens).subList(0,
						tokenList.tokens.size() - 2);
				while (trimmed.size() > 1
						&& testCandidate(candidate, tokenList, trimmed, tokenLists,
						isLookbehind, otherLookaroundRex,
						suppressLookaround)) {
					tokenList.tokens = trimmed;
					trimmed = new ArrayList<>(tokenList.tokens).subList(0,
							trimmed.size() - 2);
				}
			}
		}
		return extractTokenLists(tokenLists);
	}

	/**
	 * Checks whether the pattern still reproduces every selection with tokenList shortened to
	 * prefix. Coalesces copied TokenList objects so count changes stay off the real set, and
	 * restores tokenList's tokens on every exit. With suppressLookaround set, only a success where
	 * every text matched exactly counts.
	 */
	private boolean testCandidate(String candidate, TokenList tokenList,
			List<String> prefix, TreeSet<TokenList> tokenLists,
			boolean isLookBehind, String otherLookaroundRex,
			final boolean suppressLookaround) {
		final List<String> oldPrefix = tokenList.tokens;
		try {
			tokenList.tokens = prefix;
			final TreeSet<TokenList> copies = new TreeSet<>(tokenLists.comparator());
			for (TokenList t : tokenLists) {
				final TokenList copy = new TokenList();
				copy.num = t.num;
				copy.tokens = t.tokens;
				copies.add(copy);
			}
			coalesce(copies);
			final List<List<String>> tokens = extractTokenLists(copies);
			final String behindKey;
			final String afterKey;
			if (isLookBehind) {
				behindKey = buildLookbehind(tokens, false);
				afterKey = otherLookaroundRex;
			} else {
				behindKey = otherLookaroundRex;
				afterKey = buildLookahead(tokens, false);
			}
			final String fullPattern = behindKey + candidate + afterKey;
			final CompiledPattern pattern;
			try {
				pattern = compile(fullPattern);
			} catch (RuntimeException e) {
				return false;
			}
			try {
				evaluatePattern(pattern, 10000000L,
						suppressLookaround, -1);
			} catch (ReRunException e) {
				// A thrown ReRunException is the success signal; a normal return means some text
				// did not give the expected selections.
				return !suppressLookaround || e.exact;
			}
			return false;
		} finally {
			tokenList.tokens = oldPrefix;
		}
	}

	/**
	 * Runs the pattern over each distinct full text and compares its selections with the expected
	 * pairs of that text's examples. If every text passes, it throws ReRunException with total
	 * ops, whether every text matched exactly, the result count and the given context size;
	 * otherwise it returns quietly, as it does on load or runtime errors.
	 */
	private void evaluatePattern(CompiledPattern pattern, long maxOps,
			boolean exact,
			int surroundingLength) throws ReRunException {
		matchBudget = 10000000L;
		int count = 0;
		boolean skipped = false;
		try {
			int matches = 0;
			for (Map.Entry<String, List<InternalExample>> entry : examplesByContainer
					.entrySet()) {
				ReRunResult rerun = null;
				try {
					// The cache runs a pattern on a given text once and reuses the result.
					rerun = compiledCache.get(new ReRun(pattern, entry.getKey()));
				} catch (ExecutionException e) {
					return;
				}
				count += rerun.ops;
				// Expected entries are the trimmed before text and trimmed target joined by a
				// colon, so the loader's results must use the same form to compare equal.
				final Set<String> expected = Sets.newHashSet(
						Lists.transform(entry.getValue(),
								new Function<InternalExample, String>() {
									@Override
									public String apply(
											final InternalExample input) {
										return input.before.trim() + ":"
												+ input.target.trim();
									}
								}));
				final boolean equal = Objects
						.equal(rerun.results, expected);
				skipped = skipped || !equal;
				// In exact mode the result set must equal the expected set; otherwise it must
				// contain it, and extra results only raise the match count.
				if (exact) {
					if (!equal) {
						return;
					}
				} else {
					if (!rerun.results
							.containsAll(expected)) {
						return;
					}
					matches += rerun.results.size();
				}
			}
			throw new ReRunException(pattern.toString(), count, !skipped, matches,
					surroundingLength);
		} catch (final RuntimeException e) {
			// a pattern that fails while matching is not a candidate
		}
	}

	/**
	 * Leading run of equal tokens. Example: [a, b, c] and [a, x] give [a]; differing first tokens
	 * give an empty list.
	 */
	private static List<String> commonPrefix(final List<String> tokens1,
			final List<String> tokens2) {
		final ArrayList<String> list = new ArrayList<>();
		for (int i = 0, size = Math.min(tokens2.size(), tokens1.size()); i < size; i++) {
			final String s = tokens2.get(i);
			if (s.equals(tokens1.get(i))) {
				list.add(s);
			} else {
				break;
			}
		}
		return list;
	}

	private static List<List<String>> extractTokenLists(
			final TreeSet<TokenList> tokenLists) {
		final List<List<String>> lists = new ArrayList<>(
				tokenLists.size());
		for (TokenList tokenList : tokenLists) {
			lists.add(tokenList.tokens);
		}
		return lists;
	}

	/**
	 * Rebuilds tokenLists so no kept list starts with another kept list: lists are visited
	 * shortest first, and one starting with a kept list adds its count to it and is dropped.
	 * Returns whether any merge happened. Example: [a] count 1, [a, b] count 2 and [c] count 1
	 * become [a] count 3 and [c] count 1.
	 */
	private boolean coalesce(final TreeSet<TokenList> tokenLists) {
		final TreeSet<TokenList> ordered = new TreeSet<>(new Comparator<TokenList>() {
			@Override
			public int compare(TokenList first, TokenList second) {
				final List<String> tokens1 = first.tokens;
				final List<String> tokens2 = second.tokens;
				final int sizeDiff = tokens1.size() - tokens2.size();
				if (sizeDiff != 0) {
					return sizeDiff;
				}
				final Iterator<String> iterator1 = tokens1.iterator();
				final Iterator<String> iterator2 = tokens2.iterator();
				int result;
				for (; ; ) {
					boolean next = iterator1.hasNext();
					if (!next) {
						return 0;
					}
					result = iterator1.next().compareTo(iterator2.next());
					if (result != 0) {
						return result;
					}
				}
			}
		});
		for (TokenList t : tokenLists) {
			ordered.add(t);
		}
		boolean coalesced = false;
		tokenLists.clear();
		nextCandidate:
		for (TokenList candidate : ordered) {
			merge:
			{
				for (TokenList kept : tokenLists) {
					if (startsWith(candidate.tokens, kept.tokens)) {
						kept.num += candidate.num;
						coalesced = true;
						break merge;
					}
				}
				tokenLists.add(candidate);
				continue nextCandidate;
			}
		}
		return coalesced;
	}

	/**
	 * Each token becomes an atomic group followed by an optional space. Example: [a, b] gives
	 * (?>a) ?(?>b) ?.
	 */
	private static String atomicSequence(final List<String> strings) {
		if (strings == null) {
			return "";
		}
		List<String> query = new ArrayList<>(strings.size());
		for (String s : strings) {
			query.add("(?>" + s + ") ?");
		}
		return Joiner.on("").join(query);
	}

	/**
	 * Alternation of the token lists, skipping empty ones; empty when no list has tokens.
	 */
	private String joinAlternatives(RegexStrategy tokenizer,
			List<List<String>> lists) {
		if (lists.size() == 0) {
			return "";
		}
		final List<String> strings = new ArrayList<>(lists.size());
		for (List<String> tokens : lists) {
			if (tokens.size() > 0) {
				strings.add(atomicSequence(tokens));
			}
		}
		if (strings.size() == 0) {
			return "";
		}
		return pipeJoiner.join(strings);
	}

	/**
	 * A context token list and how many examples it covers; num starts at 1 and grows as equal or
	 * extending lists are merged into it.
	 */
	private final class TokenList {
		int num;

		List<String> tokens;

		{
			num = 1;
		}

		@Override
		public String toString() {
			return "RegExpGen.TokenList(num=" + this.num + ", tokens="
					+ this.tokens + ")";
		}
	}

	private static boolean isEmptyCollection(final Collection<?> collection) {
		return collection == null || collection.size() == 0;
	}

	/**
	 * True when prefix is no longer than tokens and equals their leading part; an empty prefix
	 * matches any list.
	 */
	private static boolean startsWith(final List<String> tokens,
			final List<String> prefix) {
		if (prefix.size() > tokens.size()) {
			return false;
		}
		for (int i = 0, prefixSize = prefix.size(); i < prefixSize; i++) {
			final String s = tokens.get(i);
			if (!s.equals(prefix.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checked exception used as the success result of a pattern, carrying the regex text and the
	 * numbers testRegexes ranks by. matches stays 0 for exact evaluations, and surroundingLength
	 * is -1 for checks made by testCandidate.
	 */
	final class ReRunException extends Exception {
		private final String re;

		final long ops;

		final boolean exact;

		final int matches;

		final int surroundingLength;

		@ConstructorProperties({"re", "ops", "exact", "matches", "surroundingLength"})
		public ReRunException(String re, long ops, boolean exact, int matches,
				int surroundingLength) {
			this.re = re;
			this.ops = ops;
			this.exact = exact;
			this.matches = matches;
			this.surroundingLength = surroundingLength;
		}
	}

	/**
	 * Cache key for compiledCache; equality uses the compiled pattern's own equals together with
	 * the text.
	 */
	static final class ReRun {
		final PatternCache.CompiledPattern jrePattern;

		final String input;

		@ConstructorProperties({"jrePattern", "input"})
		public ReRun(PatternCache.CompiledPattern jrePattern, String input) {
			this.jrePattern = jrePattern;
			this.input = input;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof ReRun)) {
				return false;
			}
			final ReRun other = (ReRun) o;
			if (jrePattern == null ? other.jrePattern != null
					: !jrePattern.equals(other.jrePattern)) {
				return false;
			}
			if (input == null ? other.input != null : !input.equals(other.input)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = 1;
			result = result * 59 + (jrePattern == null ? 0 : jrePattern.hashCode());
			result = result * 59 + (input == null ? 0 : input.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "RegExpGen.ReRun(jrePattern=" + jrePattern + ", input="
					+ input + ")";
		}
	}

	/**
	 * Cached outcome of one pattern on one text: the operation count and the set of selections
	 * found.
	 */
	static final class ReRunResult {
		final int ops;

		final Set<String> results;

		@ConstructorProperties({"ops", "results"})
		public ReRunResult(int ops, Set<String> results) {
			this.ops = ops;
			this.results = results;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof ReRunResult)) {
				return false;
			}
			final ReRunResult other = (ReRunResult) o;
			if (ops != other.ops) {
				return false;
			}
			if (results == null ? other.results != null
					: !results.equals(other.results)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = 1;
			result = result * 59 + ops;
			result = result * 59 + (results == null ? 0 : results.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "RegExpGen.ReRunResult(ops=" + ops + ", results=" + results
					+ ")";
		}
	}

	/**
	 * Repeats merging until no key's regex matches all targets of another key.
	 */
	private void expandCandidates(
			final ListMultimap<String, String> newCandidates) {
		while (mergeMatching(newCandidates)) {
		}
	}

	/**
	 * Finds one pair where the big key's regex fully matches every target of another key, moves
	 * that key's targets under the big key and returns true; scanning restarts after each merge
	 * because the keys changed. A timeout or null target rules out that pair. Example: keys \d+
	 * with 12 and \w+ with ab: \w+ matches 12, so both targets end up under \w+.
	 */
	private boolean mergeMatching(final ListMultimap<String, String> newCandidates) {
		for (final String big : newCandidates.keySet()) {
			final PatternCache.CompiledPattern pattern = compile(big);
			next_target:
			for (final String small : newCandidates.keySet()) {
				if (!big.equals(small)) {
					for (String target : newCandidates.get(small)) {
						try {
							if (target == null || !pattern
									.matcher(target, PatternCache.iterationLimit())
									.matches()) {
								continue next_target;
							}
						} catch (RegexTimeoutException e) {
							continue next_target;
						}
					}
					// we can merge these two...
					newCandidates.get(big).addAll(
							newCandidates.remove(small));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Turns the candidate map into one regex: null when empty, .*? when present, the only key when
	 * there is one, else the generalized keys sorted longest first, each grouped, in one
	 * alternation. Example: if generalization keeps keys a and bc, the result is (?:(?:bc)|(?:a)).
	 */
	private String combineCandidates() {
		if (candidates.size() == 0) {
			return null;
		}
		if (candidates.containsKey(".*?")) {
			return ".*?";
		}
		if (candidates.keySet().size() == 1) {
			return candidates.keySet().iterator().next();
		} else {
			candidates = tokenizer.generalizeCandidates(candidates, minCount);
			final List<String> strings = new ArrayList<>(
					candidates.keySet());
			Collections.sort(strings, new Comparator<String>() {
				@Override
				public int compare(final String first, final String second) {
					return second.length() - first.length();
				}
			});
			if (strings.size() > 1) {
				for (int i = 0, j = strings.size(); i < j; i++) {
					strings.set(i, "(?:" + strings.get(i) + ")");
				}
			}
			return "(?:" + pipeJoiner.join(strings) + ")";
		}
	}

	/**
	 * Public input: text before the selection, the selected text and text after it; a null before
	 * or after counts as empty, and a null selection skips the example.
	 */
	public static final class Example {
		public String before;

		public String after;

		public String selected;

		public Example(String before, String after, String selected) {
			this.after = after;
			this.before = before;
			this.selected = selected;
		}

		public Example() {
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Example)) {
				return false;
			}
			final Example other = (Example) o;
			if (before == null ? other.before != null : !before.equals(other.before)) {
				return false;
			}
			if (after == null ? other.after != null : !after.equals(other.after)) {
				return false;
			}
			if (selected == null ? other.selected != null
					: !selected.equals(other.selected)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = 1;
			result = result * 59 + (before == null ? 0 : before.hashCode());
			result = result * 59 + (after == null ? 0 : after.hashCode());
			result = result * 59 + (selected == null ? 0 : selected.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "RegExpGen.Example(before=" + before + ", after=" + after
					+ ", selected=" + selected + ")";
		}
	}

	/**
	 * Per-example working data: normalized texts, context tokens with before tokens nearest-first,
	 * candidate regexes and the source example.
	 */
	static final class InternalExample {
		List<String> beforeTokens;

		List<String> afterTokens;

		String before;

		String container;

		String target;

		List<String> regExps;

		Example example;

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof InternalExample)) {
				return false;
			}
			final InternalExample other = (InternalExample) o;
			if (beforeTokens == null ? other.beforeTokens != null
					: !beforeTokens.equals(other.beforeTokens)) {
				return false;
			}
			if (afterTokens == null ? other.afterTokens != null
					: !afterTokens.equals(other.afterTokens)) {
				return false;
			}
			if (before == null ? other.before != null : !before.equals(other.before)) {
				return false;
			}
			if (container == null ? other.container != null
					: !container.equals(other.container)) {
				return false;
			}
			if (target == null ? other.target != null : !target.equals(other.target)) {
				return false;
			}
			if (regExps == null ? other.regExps != null
					: !regExps.equals(other.regExps)) {
				return false;
			}
			if (example == null ? other.example != null
					: !example.equals(other.example)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = 1;
			result = result * 59 + (beforeTokens == null ? 0 : beforeTokens.hashCode());
			result = result * 59 + (afterTokens == null ? 0 : afterTokens.hashCode());
			result = result * 59 + (before == null ? 0 : before.hashCode());
			result = result * 59 + (container == null ? 0 : container.hashCode());
			result = result * 59 + (target == null ? 0 : target.hashCode());
			result = result * 59 + (regExps == null ? 0 : regExps.hashCode());
			result = result * 59 + (example == null ? 0 : example.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "RegExpGen.InternalExample(beforeTokens=" + beforeTokens
					+ ", afterTokens=" + afterTokens + ", before=" + before
					+ ", container=" + container + ", target=" + target
					+ ", regExps=" + regExps + ", example=" + example + ")";
		}
	}

}
