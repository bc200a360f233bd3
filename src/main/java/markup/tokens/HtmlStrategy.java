package markup.tokens;

import html.HtmlSerializer;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import app.regex.RegexPattern;

import app.multimap.ListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class HtmlStrategy implements RegexStrategy {

	private static final HtmlSerializer serializer = new HtmlSerializer();

	@Override
	public String targetGroup(String regex) {
		// Group 1 holds the target; the optional spaces let it take in one neighbouring space on
		// either side.
		return  "( ?" + regex+" ?)";
	}

	@Override
	public List<String> candidateRegexes(String target, List<String> beforeTokens, List<String> afterTokens,
			int exampleCount) {
		return tagPatterns(target);
	}

	/**
	 * 
	 * Builds candidate patterns from the tag sequence: patterns that keep only the first and last tags
	 * with a lazy gap between them, followed by one pattern per nesting level that is restricted to that depth.
	 * 
	 * @param content HTML excerpt the generated regex has to allow
	 * @return candidate patterns
	 */
	private List<String> tagPatterns(String content) {
		NestedTagBuilder builder = new NestedTagBuilder();
		// Empty content yields one empty pattern rather than patterns built from a single empty
		// tag.
		if(content.length() == 0)
			return Arrays.asList(new String[] {
					""
			});
		List<String> result = new ArrayList<String>();
		// Splitting after each '>' keeps text with the tag that follows it: "<a><b>x</b></a>"
		// gives "<a>", "<b>", "x</b>", "</a>".
		String tags[] = content.split("(?<=>)");
		List<String> tagList = Lists.transform(Arrays.asList(tags), RegexPattern::toPattern);
		int maxNestingRules = NestedTagBuilder.maxNesting(tags);
		for(int level = maxNestingRules; level > 0; level--)
			result.add(0, NestedTagBuilder.buildRegex(tags, level));

		// At most maxDepth tags, and no more than half of them, so prefix and suffix never
		// overlap; 5 tags give min(3, 2) = 2.
		int prefixRules = Math.min(builder.maxDepth, tags.length / 2);
		Joiner joiner = Joiner.on(")(?>");
		// Inserted in front, so the list starts with the one-tag prefix pattern, then longer
		// prefixes, then the depth patterns in ascending depth.
		for(int prefixLength = prefixRules; prefixLength > 0; prefixLength--)
			result.add(0, "(?>" + joiner.join(tagList.subList(0, prefixLength)) + ").*?(?>" + joiner.join(tagList.subList(tagList.size() - prefixLength, tagList.size())) + ")");

		return result;
	}

	@Override
	public List<String> tokenize(String content) {
		String flat = normalize(content);
		List<String> tags = Arrays.asList(flat.split("(?=<)"));
		return tags.subList(0, tags.size());
	}

	/**
	 * find a representation that is suitable for regex test
	 */
	@Override
	public String normalize(String content) {
		return serializer.compact(content);
	}

	@Override
	public ListMultimap<String, String> generalizeCandidates(ListMultimap<String, String> candidates, int maxPatterns) {
		// Levels are tried in turn; the first one that leaves at most maxPatterns distinct keys is
		// kept.
		List<List<PatternToken>> sequence = Arrays.asList(new List[] {
				Arrays.asList(new PatternToken[] {
						PatternTokens.emptyTagPairs,
						PatternTokens.selfClosingRepeats
				}),
				Arrays.asList(new PatternToken[] {
						PatternTokens.openingTagNormalizer,
				}),
				Arrays.asList(new PatternToken[] {
						PatternTokens.emptyTagPairs,
						PatternTokens.selfClosingRepeats,
						PatternTokens.openingTagNormalizer,
				})
		});
		return new PatternApplier().applyPatternLevels(candidates, maxPatterns, sequence);
	}

	@Override
	public List<String> knownPatterns() {
		return Collections.emptyList();
	}

}
