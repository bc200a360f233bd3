/*
 * Tests regex generation from example selections. Each example is the page split into the text
 * before, the selection and the text after, and the generated regex's first group must find just
 * the selected values. Other tests check candidate regexes built from tags holding regex
 * metacharacters, and that a spent match budget yields no results.
 */
package markup.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import app.regex.PatternCache;

class RegExpGeneratorTest {

	@Test
	void regexFromExamplesFindsTheSelectedValuesOnly() {
		String apple = "<p class=\"item\"><b>Apple</b></p>";
		String pear = "<p class=\"item\"><b>Pear</b></p>";
		String html = "<div>" + apple + "<p class=\"ad\">Buy now</p>" + pear + "<p class=\"ad\">Sale</p></div>";
		RegExpGenerator generator = new RegExpGenerator(new HtmlStrategy(), Arrays.asList(
				example(html, apple), example(html, pear)));

		// The ad paragraphs between the items must not match.
		assertEquals(Arrays.asList(apple, pear), findAll(generator.generate(), html));
	}

	@Test
	void regexFromSelectionsOfATagAndItsTextFindsThemInsteadOfFailing() {
		String html = "<div><ul><li><b>A</b></li><li><b>B</b></li></ul><p><b>C</b></p><ul><li><b>D</b></li></ul></div>";
		RegExpGenerator generator = new RegExpGenerator(new HtmlStrategy(), Arrays.asList(
				example(html, "<b>A</b>"), example(html, "<b>B</b>"), example(html, "<b>D</b>")));

		// C sits in a p rather than an li and was not selected, so it must not be found.
		assertEquals(Arrays.asList("<b>A</b>", "<b>B</b>", "<b>D</b>"), findAll(generator.generate(), html));
	}

	private static List<String> findAll(String regex, String html) {
		assertNotNull(regex);
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile(regex).matcher(html);
		while (m.find()) {
			// Group 1 holds the value, and surrounding whitespace is trimmed before comparing.
			found.add(m.group(1).trim());
		}
		return found;
	}

	@Test
	void candidatePatternsMatchTagsHoldingRegexCharacters() {
		String content = "<p class=\"item\"><a href=\"fruit.html?id=1\" onclick=\"show(1)\"><img src=\"apple.png\"/></a></p>";

		List<String> candidates = new HtmlStrategy().candidateRegexes(content, null, null, 2);

		assertFalse(candidates.isEmpty());
		for (String candidate : candidates) {
			// matches() requires each candidate to cover the whole content, so characters such as
			// ?, ( and . in the tag have to be matched literally.
			assertTrue(Pattern.compile(candidate).matcher(content).matches(), candidate);
		}
	}

	@Test
	void matchBudgetSpentAfterTheFirstMatchCountsAsNoMatch() throws Exception {
		RegExpGenerator generator = new RegExpGenerator(new HtmlStrategy(), Arrays.asList());
		generator.matchBudget = 100;
		// A match budget of 100 for a 516-character input whose second match comes after 500
		// filler characters.
		String input = "<b>1</b>" + "x".repeat(500) + "<b>2</b>";

		RegExpGenerator.ReRunResult result = new MatchLoader(generator).load(new RegExpGenerator.ReRun(PatternCache.compile("<b>(\\d)</b>"), input));

		// Even the first match, found before the budget ran out, is dropped.
		assertEquals(Collections.emptySet(), result.results);
	}

	private static RegExpGenerator.Example example(String html, String selected) {
		// Splits at the first occurrence of the selection.
		int at = html.indexOf(selected);
		return new RegExpGenerator.Example(html.substring(0, at), html.substring(at + selected.length()), selected);
	}
}
