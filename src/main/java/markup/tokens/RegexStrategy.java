/*
 * Operations for inferring regexes from text: tokenizing and normalizing content, proposing
 * candidates from a target's neighbouring tokens, generalizing grouped candidates under a pattern
 * cap, and listing known patterns.
 */
package markup.tokens;

import java.util.List;

import app.multimap.ListMultimap;

public interface RegexStrategy {

	String targetGroup(String regex);

	List<String> candidateRegexes(String target, List<String> beforeTokens, List<String> afterTokens, int exampleCount);

	List<String> tokenize(String content);

	String normalize(String content);

	ListMultimap<String, String> generalizeCandidates(ListMultimap<String, String> candidates, int maxPatterns);

	List<String> knownPatterns();
}
