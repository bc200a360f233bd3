/*
 * Builds a publish request from a trained configuration and checks what it carries. The
 * configuration is compiled, and a page example is made by running the compiled scraper over a
 * list page of three fruits. buildPublishRequest then packs the compiled configuration, an output
 * schema, the page URL as the default input and a test query.
 */
package publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.webquery.TrainingPages;
import app.webquery.WebQueryCompiler;

import com.syvifen.builder.api.builder.Parser;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;
import com.syvifen.data.PublishRequest;
import com.syvifen.data.TestQuery;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Scraper;

import dom.DomLoader;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import preview.AutoExtractorImpl;

class PublishRequestBuilderTest {

	@Test
	void publishRequestCarriesTheCompiledConfigurationSchemaAndTests() throws Exception {
		WebQueryUncompiledConfiguration cfg = TrainingPages.trainedConfiguration();
		WebQueryCompiler.CompilationOutput output = new WebQueryCompiler(new AutoExtractorImpl()).compile(null, cfg);
		// The list page holds three name and price pairs, which later fixes the test query's
		// expected result count at 3.
		Page example = new Parser().makePage(null, null, output.compiledScraper, cfg.getUrl(), null,
				DomLoader.parse(TrainingPages.listPage("Apple", "1.50", "Banana", "0.25", "Cherry", "3.00"), true), 0, null, Scraper.QueryType.HTML);
		example.setTitle("Fruit");
		cfg.setPageExamples(Collections.singletonList(example));

		PublishRequest request = PublishRequestBuilder.buildPublishRequest(cfg, output.compiled, null);

		ConnectorVersion version = request.getConnectorVersion();
		// assertSame: the version holds the very compiled object, not an equal copy.
		assertSame(output.compiled, version.getRuntimeConfiguration().getConfiguration());
		assertEquals(Arrays.asList("name", "price"), Arrays.asList(version.getSchema().getOutputProperties().get(0).getName(),
				version.getSchema().getOutputProperties().get(1).getName()));
		assertEquals(DataType.Type.DOUBLE, version.getSchema().getOutputProperties().get(1).getType());
		assertEquals(cfg.getUrl(), version.getSchema().getInputProperties().get(0).getDefaultValue());
		TestQuery test = version.getTests().getTestQueries().get(0);
		assertEquals(Integer.valueOf(3), test.getExpectedResults());
		assertEquals(Collections.singletonMap("webpage/url", cfg.getUrl()), test.getInput());
	}
}
