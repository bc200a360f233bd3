/*
 * Checks that Parser.fetchPage runs a compiled scraper over a loaded document and copies the
 * connector and version GUIDs of its ParseParameter into the Page. The scraper has one row XPath
 * and one pipeline stage. The stage is configured by a map of property name and relative xpaths,
 * and it fills the name value of each row.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import compiler.ScraperCompiler;

import dom.DomLoader;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ParserTest {

	@Test
	void parsedPageCarriesTheConnectorAndVersionOfItsParameter() throws Exception {
		Scraper.PipelineStageConfig name = new Scraper.PipelineStageConfig();
		// The map names the output property and the row-relative xpaths whose text fills it.
		name.setConfiguration(ImmutableMap.<String, Object>of("property", "name", "xpaths", Arrays.asList("./span")));
		Scraper scraper = new Scraper();
		scraper.setResultXPaths(Arrays.asList("//ul/li"));
		scraper.setResultPipeline(Arrays.asList(name));
		CompiledScraper compiled = new ScraperCompiler().compile(scraper);
		UUID connector = UUID.randomUUID(), version = UUID.randomUUID();

		// The two random GUIDs go in by position; the assertions below tell them apart, so
		// swapping them fails the test.
		Page page = new Parser().fetchPage(new Parser.ParseParameter(connector, version, 1, "http://shop.example/list",
				DomLoader.load("<html><body><ul><li><span>Kettle</span></li></ul></body></html>", false), new WebQueryConfiguration()),
				compiled, Scraper.QueryType.HTML);

		assertEquals("Kettle", page.getResults().get(0).get("name"));
		assertEquals(connector, page.getConnectorGuid());
		assertEquals(version, page.getConnectorVersionGuid());
	}
}
