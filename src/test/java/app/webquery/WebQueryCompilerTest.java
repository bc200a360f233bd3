/*
 * Checks the web-query compiler end to end: a configuration trained on one list page is compiled,
 * and the Parser runs its scraper on other pages built by TrainingPages. It also checks how
 * compilation shapes the playback settings. A {page} URL pattern becomes a placeholder expression,
 * and JavaScript stays on when infinite scroll is set. Finally it checks how
 * XPathBuilder.commonXPath merges selection paths.
 */
package app.webquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.syvifen.builder.api.builder.Parser;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.Scraper;

import dom.DomLoader;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import preview.AutoExtractorImpl;

class WebQueryCompilerTest {

	@Test
	void scraperTrainedOnOneListPageExtractsTheRowsOfAnotherAndItsError() throws Exception {
		// compile returns both the scraper used for parsing and the compiled configuration, whose
		// URL properties makePage needs as well.
		WebQueryCompiler.CompilationOutput output = new WebQueryCompiler(new AutoExtractorImpl()).compile(null, TrainingPages.trainedConfiguration());

		String url = "http://shop.example.com/fruit?page=2";
		// A page-2 list with rows that training never saw; they must come out through the learned
		// row and field paths.
		Page page = new Parser().makePage(null, null, output.compiledScraper, url, null,
				DomLoader.parse(TrainingPages.listPage("Kiwi", "2.10", "Lemon", "0.80"), true), 0, output.compiled.getUrlProperties(), Scraper.QueryType.HTML);

		List<Map<String, Object>> rows = page.getResults();
		assertEquals(Arrays.asList("Kiwi", "Lemon"), Arrays.asList(rows.get(0).get("name"), rows.get(1).get("name")));
		// Prices come back as Double values, in line with the DOUBLE field type, not as the source
		// strings.
		assertEquals(Arrays.asList(2.10, 0.80), Arrays.asList(rows.get(0).get("price"), rows.get(1).get("price")));

		// On the error page makePage throws PageError, and its message carries the text that the
		// error example located.
		Page.PageError error = assertThrows(Page.PageError.class, () -> new Parser().makePage(null, null, output.compiledScraper, url, null,
				DomLoader.parse(TrainingPages.errorPage("No fruit matches your search"), true), 0, output.compiled.getUrlProperties(), Scraper.QueryType.HTML));
		assertTrue(error.getMessage().contains("No fruit matches your search"), error.getMessage());
	}

	@Test
	void playbackKeepsJavascriptForInfiniteScrollAndTakesTheUrlPattern() {
		WebQueryUncompiledConfiguration scrolling = TrainingPages.trainedConfiguration();
		// JavaScript is disabled in the configuration, yet with three infinite scroll pages
		// requested the compiled playback has it enabled.
		scrolling.setInfiniteScrollPages(3);
		scrolling.setJavascriptDisabled(true);
		assertFalse(new WebQueryCompiler(new AutoExtractorImpl()).compile(null, scrolling).compiled.getPlayback().isJavascriptDisabled());

		WebQueryUncompiledConfiguration connector = TrainingPages.trainedConfiguration();
		connector.setMode(Mode.CONNECTOR);
		connector.setResultsPageUrl("http://shop.example.com/fruit?page=1");
		connector.setUrlPattern(true);
		// In connector mode with a URL pattern, {page} in the pattern URL becomes ${url|page||} in
		// the playback URL; page is declared as an INT pattern field.
		connector.setUrlPatternUrl("http://shop.example.com/fruit?page={page}");
		ResultField page = new ResultField();
		page.setProperty("page");
		page.setType("INT");
		connector.setUrlPatternFields(Arrays.asList(page));
		assertEquals("http://shop.example.com/fruit?page=${url|page||}",
				new WebQueryCompiler(new AutoExtractorImpl()).compile(null, connector).compiled.getPlayback().getUrl());
	}

	@Test
	void commonXPathOfSelectionsWithAnEmptyOrAShortPath() {
		// An empty path list among the selections leaves the result to the other selection, so its
		// single path comes back whole.
		assertEquals("/html/body/div[1]/span[1]", new XPathBuilder().commonXPath(false,
				Lists.newArrayList(Lists.newArrayList("/html/body/div[1]/span[1]"), Lists.<String>newArrayList())));
		// Paths of different shapes, /p and /div/ul/li, have no common XPath, so the result is
		// null.
		assertNull(new XPathBuilder().commonXPath(false,
				Lists.newArrayList(Lists.newArrayList("/p"), Lists.newArrayList("/div/ul/li"))));
	}
}
