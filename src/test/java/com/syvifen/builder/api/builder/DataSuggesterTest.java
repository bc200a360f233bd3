/*
 * Checks that DataSuggester, given a parsed page and a scraper compiled with only a row XPath,
 * proposes fields whose examples are the values of each row. One field's examples must be the
 * names and another's the prices. Each field's examples are reduced to their selected HTML
 * strings, which are compared in row order.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.Scraper;

import compiler.ScraperCompiler;

import dom.DomLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DataSuggesterTest {

	@Test
	void proposesFieldsWithTheListValues() throws Exception {
		Document page = DomLoader.parse("<html><body><ul id=\"items\">"
				+ "<li><span class=\"name\">Kettle</span> <span class=\"price\">$19.99</span></li>"
				+ "<li><span class=\"name\">Toaster</span> <span class=\"price\">$34.50</span></li>"
				+ "<li><span class=\"name\">Blender</span> <span class=\"price\">$89.00</span></li>"
				+ "</ul></body></html>", false);
		Scraper scraper = new Scraper();
		// Only the rows are given; finding fields within them is left to the suggester.
		scraper.setResultXPaths(Arrays.asList("//ul[@id='items']/li"));

		List<ResultField> fields = new DataSuggester()
				.guessData(page, "http://shop.example/list", new ScraperCompiler().compile(scraper)).get();

		List<List<String>> examples = new ArrayList<>();
		for (ResultField field : fields) {
			List<String> values = new ArrayList<>();
			for (Selection example : field.getExamples()) values.add(example.getSelectedHTML());
			examples.add(values);
		}
		// contains is used instead of indexes, because this test doesn't fix the order or number
		// of the suggested fields.
		assertTrue(examples.contains(Arrays.asList("Kettle", "Toaster", "Blender")), examples.toString());
		assertTrue(examples.contains(Arrays.asList("$19.99", "$34.50", "$89.00")), examples.toString());
	}
}
