/*
 * Builds HTML list pages of name and price rows, an error page in the same frame, and a
 * configuration whose example selections are taken from rows for Apple and Banana. The
 * configuration's result examples are absolute paths to the first two item divs inside the list
 * div. Its field examples are paths relative to a row, each paired with that row's HTML and the
 * chosen text. Its error example points at the error paragraph. row is shared by listPage and the
 * field examples, so training rows and test rows have identical markup.
 */
package app.webquery;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;

import java.util.Arrays;

/** Small list pages and a configuration trained on the first one, as the builder's selections make it. */
public final class TrainingPages {

	/**
	 * Names and prices come as alternating arguments, so the count must be even:
	 * ("Kiwi","2.10","Lemon","0.80") gives two item rows in the list div, while an odd count makes
	 * the i + 1 read go past the array.
	 */
	public static String listPage(String... namesAndPrices) {
		StringBuilder sb = new StringBuilder("<html><head><title>Fruit</title></head><body><div id=\"list\">");
		for (int i = 0; i < namesAndPrices.length; i += 2) {
			sb.append(row(namesAndPrices[i], namesAndPrices[i + 1]));
		}
		return sb.append("</div></body></html>").toString();
	}

	/**
	 * Same title and list div as listPage, but the div holds only the error paragraph, so the
	 * error example's path /html/body/div[1]/p[1] lands on it.
	 */
	public static String errorPage(String message) {
		return "<html><head><title>Fruit</title></head><body><div id=\"list\"><p class=\"error\">" + message + "</p></div></body></html>";
	}

	public static WebQueryUncompiledConfiguration trainedConfiguration() {
		WebQueryUncompiledConfiguration cfg = new WebQueryUncompiledConfiguration();
		cfg.setUrl("http://shop.example.com/fruit?page=1");
		cfg.setMappingMode(WebQueryUncompiledConfiguration.MappingMode.MULTI);
		// The two result examples, the first and second item divs of the list div, mark the
		// repeating row.
		cfg.setResultExamples(Sets.newLinkedHashSet(Arrays.asList(
				selection("/html/body/div[1]/div[1]", null, null),
				selection("/html/body/div[1]/div[2]", null, null))));
		// Each field has one example per training row: a row-relative span path, the row's HTML
		// and the text picked from it. Price is typed DOUBLE.
		cfg.setResultFields(Lists.newArrayList(
				field("name", "STRING", selection("/span[1]", row("Apple", "1.50"), "Apple"), selection("/span[1]", row("Banana", "0.25"), "Banana")),
				field("price", "DOUBLE", selection("/span[2]", row("Apple", "1.50"), "1.50"), selection("/span[2]", row("Banana", "0.25"), "0.25"))));
		cfg.setErrorMapping(true);
		// The single error example pairs the paragraph's path with the message it shows, and has
		// no row HTML.
		cfg.setErrorExamples(Sets.newLinkedHashSet(Arrays.asList(selection("/html/body/div[1]/p[1]", null, "No fruit matches your search"))));
		return cfg;
	}

	private static String row(String name, String price) {
		return "<div class=\"item\"><span class=\"name\">" + name + "</span><span class=\"price\">" + price + "</span></div>";
	}

	/**
	 * The one xpath is wrapped in a new list; resultHtml and selected may be null, as in the row
	 * and error examples.
	 */
	private static Selection selection(String xpath, String resultHtml, String selected) {
		Selection selection = new Selection();
		selection.setXpaths(Lists.newArrayList(xpath));
		selection.setResultHTML(resultHtml);
		selection.setSelectedHTML(selected);
		return selection;
	}

	private static ResultField field(String property, String type, Selection... examples) {
		ResultField field = new ResultField();
		field.setProperty(property);
		field.setType(type);
		field.setExamples(Lists.newArrayList(examples));
		return field;
	}

	private TrainingPages() {
	}
}
