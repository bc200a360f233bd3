package markup.tokens;

import java.util.List;

import app.multimap.ListMultimap;

public interface RegexStrategy {

	String getLocalName(String startIsolator);

	List<String> selectValues(String value, List<String> beforeTokens, List<String> afterTokens, int budget);

	List<String> getAttribute(String content);

	String getPrefix(String content);

	ListMultimap<String, String> mapEntries(ListMultimap<String, String> entries, int maxPatterns);

	List<String> getPath();
}
