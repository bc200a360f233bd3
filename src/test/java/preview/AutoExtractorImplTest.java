/*
 * Checks automatic table extraction and dynamic XPath conversion. The first test feeds a three-row
 * table with a header row and expects each column's type to be chosen from its cell text: names as
 * STRING, ISO-style dates as DATE with their format, and dollar amounts as CURRENCY. The second
 * checks that a field with a null XPath gets no dynamic XPath, even when one is checked for a
 * column.
 */
package preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.AutoExtractor.ExtractTableParameter;
import com.syvifen.builder.autoextract.data.AutoResultField;
import com.syvifen.builder.autoextract.data.TableDOM;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration.DateLocaleFormat;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig.DynamicXPath;

import dormerel.DynamicXPathConverter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class AutoExtractorImplTest {

	@Test
	void detectsDateAndPriceColumns() {
		TableDOM dom = new TableDOM();
		dom.setTableDom("<table><thead><tr><th>Product</th><th>Released</th><th>Price</th></tr></thead><tbody>"
				+ "<tr><td>Kettle</td><td>2023-04-01</td><td>$19.99</td></tr>"
				+ "<tr><td>Toaster</td><td>2022-11-15</td><td>$34.50</td></tr>"
				+ "<tr><td>Blender</td><td>2021-06-30</td><td>$89.00</td></tr>"
				+ "</tbody></table>");
		dom.setTableXPaths(Arrays.asList("//div[1]/table"));

		AutoDataContainerConfiguration config = new AutoExtractorImpl()
				.extractTable(new ExtractTableParameter(dom, DateLocaleFormat.INTERNATIONAL, 0));

		assertEquals("STRING", column(config, "Product").getType());
		assertEquals("DATE", column(config, "Released").getType());
		assertEquals("yyyy-MM-dd", column(config, "Released").getFormat());
		assertEquals("CURRENCY", column(config, "Price").getType());
	}

	@Test
	void fieldWithoutAnXPathTakesNoCheckedDynamicXPath() {
		AutoDataContainerConfiguration config = new AutoDataContainerConfiguration();
		config.setDataColumnXPath("./*[self::th or self::td]");
		// The checked dynamic XPath is keyed by column 2; with no field XPath to match it against,
		// the converter must return null.
		config.setCheckedDynamicXPaths(Collections.singletonMap(2, new DynamicXPath("./*[2]", null)));

		assertNull(new DynamicXPathConverter(config).convert(null, "price"));
	}

	private static AutoResultField column(AutoDataContainerConfiguration config, String header) {
		for (AutoResultField field : config.getResultFields()) {
			if (header.equals(field.getHeaderText())) return field;
		}
		// A missing header fails the test with the list of fields that were found, rather than
		// with a null pointer later.
		throw new AssertionError("no column " + header + " in " + config.getResultFields());
	}
}
