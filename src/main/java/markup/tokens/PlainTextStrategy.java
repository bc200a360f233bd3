/*
 * Builds regexes for plain-text content. candidateRegexes hands text containing '<' to
 * HtmlStrategy and loosens the resulting patterns so text may sit between tags. Otherwise it takes
 * the first registry pattern that matches the whole target, and falls back to a pattern made from
 * the target itself. tokenize flattens the content, splits it into tag, word and punctuation
 * tokens, and turns digit-bearing tokens into regex fragments. generalizeCandidates tries eight
 * token levels in turn through PatternApplier.
 */
package markup.tokens;

import html.HtmlSerializer;

import app.regex.RegexPattern;

import app.regex.PatternCache;
import app.regex.PatternCache.CompiledPattern;

import com.google.common.collect.Lists;

import app.multimap.ListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public final class PlainTextStrategy implements RegexStrategy {

	@Override
	public String targetGroup(String regex) {
		return  "( ?" + regex+" ?)";
	}

	@Override
	public List<String> candidateRegexes(String target, List<String> beforeTokens,
			List<String> afterTokens, int exampleCount) {
		PatternRegistry registry = new PatternRegistry();
		if(target != null && target.indexOf('<') >= 0) {
			HtmlStrategy htmlStrategy = new HtmlStrategy();
			// The HTML path compacts the target first. HtmlStrategy builds its candidates from the
			// target alone and ignores the before and after tokens.
			String input = htmlStrategy.normalize(target);
			List<String> htmlPatterns = htmlStrategy.candidateRegexes(input, beforeTokens, afterTokens, exampleCount);
			// Copying the transformed view applies the wildcard function once per pattern and
			// returns a list the caller can change.
			htmlPatterns = Lists.newArrayList(Lists.transform(htmlPatterns, new TagWildcardFunction(registry)));
			return htmlPatterns;
		}
		// use the first known pattern that matches the whole text
		for(Iterator<Map.Entry<String, CompiledPattern>> entries=PatternRegistry.COMPILED_PATTERNS.entrySet().iterator(); entries.hasNext();){
			Map.Entry<String, CompiledPattern> entry = entries.next();
			CompiledPattern pattern = entry.getValue();
			Matcher m = pattern.matcher(target,PatternCache.iterationLimit());
			if(m.matches()){
				return Arrays.asList(entry.getKey());
			}
		}
		
		/*
		 * otherwise the pattern derived from the text itself
		 */
		return Arrays.asList( 
					RegexPattern.toPattern(target)
				);
	}
	
	@Override
	public String normalize(String content) {
		return new HtmlSerializer().flatten(content);
	}

	@Override
	public List<String> tokenize(String content) {
		NumberNormalizer normalizer = new NumberNormalizer();
		final String value = normalizer.serializer.flatten(content);
		
		/*
		 * extract tokens from string, punctuation elements are split off as tokens of their own
		 */
		String norm = normalizer.WHITESPACE_PATTERN.matcher(value, PatternCache.iterationLimit()).replaceAll(" ");
		// The split happens after '>' or a space and before '<', with spaces staying attached to
		// their word. For example, "<b>Price 12</b>" becomes "<b>", "Price ", "12" and "</b>".
		String[] elements = normalizer.TOKEN_SPLIT_PATTERN.split(norm, PatternCache.iterationLimit());
		List<String> tokens = new ArrayList<String>(elements.length);
	 	for(String element:elements){
			// This splits before a punctuation mark other than < or > that ends the element or is
			// followed by a non-'>' character, unless the mark comes right after '<'. For example,
			// "Paris, " becomes "Paris" and ", ".
			String[] parts = element.split("(?<!<)(?=[\\p{Punct}&&[^<>]]$|[\\p{Punct}&&[^<>]][^>])");
			for(String part:parts){
				// This splits after a leading punctuation mark, or one that follows a non-'<'
				// character, unless '>' comes next. For example, ", " becomes "," and " ", so a
				// lone space can survive as a token.
				String[] pieces = part.split("(?<=^[\\p{Punct}&&[^<>]]|[^<][\\p{Punct}&&[^<>]])(?!>)");
				for(String piece:pieces){
					if(piece.length() > 0) tokens.add(piece);
				}
			}
		}
		
		// The tokens are rewritten in place, which is why they are collected in a modifiable
		// ArrayList.
		normalizer.normalizeNumbers(tokens);
		return tokens;
	}

	@Override
	public ListMultimap<String, String> generalizeCandidates(ListMultimap<String, String> candidates, int maxPatterns) {
		// Each level runs repeatedTagGroup and textBetweenTags first and ordinalSuffix fourth. The
		// levels vary only the digit token and the final word-level token, and they are tried in
		// this order until the key count fits.
		List<List<PatternToken>> phrases = Arrays.asList(
				Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunNormalizer,
						PatternTokens.ordinalSuffix,
						PatternTokens.singleWordToken
				}),
				Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunNormalizer,
						PatternTokens.ordinalSuffix,
						PatternTokens.phraseToken
				}),
				Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunPossessive,
						PatternTokens.ordinalSuffix,
						PatternTokens.singleWordToken
				}),
				Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunPossessive,
						PatternTokens.ordinalSuffix,
						PatternTokens.phraseToken
				}),
				Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunNormalizer,
						PatternTokens.ordinalSuffix,
						PatternTokens.wordToken
				}), Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunNormalizer,
						PatternTokens.ordinalSuffix,
						PatternTokens.wordSequenceToken
				}), Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunPossessive,
						PatternTokens.ordinalSuffix,
						PatternTokens.wordToken
				}), Arrays.asList(new PatternToken[] {
						PatternTokens.repeatedTagGroup,
						PatternTokens.textBetweenTags,
						PatternTokens.digitRunPossessive,
						PatternTokens.ordinalSuffix,
						PatternTokens.wordSequenceToken
				})
		);
		return new PatternApplier().applyPatternLevels(candidates, maxPatterns, phrases);
	}

	@Override
	public List<String> knownPatterns() {
		// getPatterns is static and returns the shared unmodifiable list of all ten registry
		// patterns.
		return new PatternRegistry().getPatterns();
	}

}
