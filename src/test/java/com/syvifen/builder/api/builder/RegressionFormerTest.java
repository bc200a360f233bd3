/*
 * Checks that RegressionFormer, running a scraper again on stored example pages, reports which
 * fields no longer match the stored rows. check builds a stored Page from source HTML and its
 * expected rows, wraps it in a multi example, and passes it with a Parser and the scraper under
 * test. scraper varies only the price XPath, so price can be broken while name still matches.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.collect.ImmutableMap;
import com.syvifen.builder.api.builder.data.PageRegression;
import com.syvifen.builder.api.builder.data.RegressionStatus;
import com.syvifen.builder.api.builder.data.Regressions;
import com.syvifen.builder.data.QueryExample;
import com.syvifen.builder.data.QueryExamples;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Playback;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import compiler.ScraperCompiler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RegressionFormerTest {

	/**
	 * Two rows with name and price spans; the stored rows in check are the text of those spans.
	 */
	private static final String SOURCE = "<html><head><title>Shop</title></head><body><ul>"
			+ "<li><span class=\"name\">Kettle</span> <span class=\"price\">19.99</span></li>"
			+ "<li><span class=\"name\">Toaster</span> <span class=\"price\">34.50</span></li>"
			+ "</ul></body></html>";

	private static Scraper.PipelineStageConfig field(String property, String xpath) {
		Scraper.PipelineStageConfig stage = new Scraper.PipelineStageConfig();
		stage.setConfiguration(ImmutableMap.<String, Object>of("property", property, "xpaths", Arrays.asList(xpath)));
		return stage;
	}

	/**
	 * Rows are li elements; name always reads the name span, and price reads whatever xpath is
	 * given.
	 */
	private static CompiledScraper scraper(String priceXPath) {
		Scraper scraper = new Scraper();
		scraper.setResultXPaths(Arrays.asList("//ul/li"));
		scraper.setResultPipeline(Arrays.asList(field("name", "./span[@class='name']"), field("price", priceXPath)));
		return new ScraperCompiler().compile(scraper);
	}

	private static Regressions check(CompiledScraper current) {
		Page stored = new Page();
		stored.setPageUrl("http://shop.example/list");
		stored.setSource(SOURCE);
		// The stored results the rerun is compared to, with prices kept as the source strings.
		List<Map<String, Object>> rows = Arrays.<Map<String, Object>>asList(
				ImmutableMap.<String, Object>of("name", "Kettle", "price", "19.99"),
				ImmutableMap.<String, Object>of("name", "Toaster", "price", "34.50"));
		stored.setResults(rows);
		QueryExample example = new QueryExample();
		example.setPages(Collections.singletonList(stored));
		QueryExamples examples = new QueryExamples();
		examples.setMulti(Collections.singletonList(example));

		WebQueryConfiguration configuration = new WebQueryConfiguration();
		configuration.setPlayback(new Playback());
		return new RegressionFormer().checkForRegression(examples, new Parser(), current, configuration);
	}

	@Test
	void reportsFieldTheScraperNoLongerGives() {
		// No span has class cost, so price is missing from every row while name still matches.
		Regressions regressions = check(scraper("./span[@class='cost']"));

		assertEquals(RegressionStatus.REGRESSION, regressions.getStatus());
		PageRegression page = regressions.getMulti().get(0).getPageRegressions().get(0);
		// Only price is listed for the page; name matched and isn't reported.
		assertEquals(Collections.singleton("price"), page.getFields());
	}

	@Test
	void reportsNothingWhenAllStillMatch() {
		Regressions regressions = check(scraper("./span[@class='price']"));

		assertEquals(RegressionStatus.OK, regressions.getStatus());
		assertEquals(RegressionStatus.OK, regressions.getMulti().get(0).getStatus());
		// A page without differences has a null entry at its index, not an empty PageRegression.
		assertNull(regressions.getMulti().get(0).getPageRegressions().get(0));
	}
}
