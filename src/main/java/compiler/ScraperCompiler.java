/*
 * Turns a Scraper definition into a CompiledScraper by compiling each group of XPath strings, each
 * optional regular expression and both pipeline stage lists up front. compile drives the work and
 * hands the scraper's namespace map to both the XPath and the pipeline helpers. Each stage
 * configuration is converted from its generic form into a typed config object through the shared
 * JSON codec and then wrapped in an extraction stage. Missing inputs stay null in the result
 * rather than becoming empty values.
 */
package compiler;

import xpath.XPathCompiler;

import app.json.JsonCodec;
import app.regex.PatternCache;

import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Pipeline;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.ScraperPipelineData;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import scraper.dynamic.DynamicXPathStage;
import scraper.dynamic.ValueExtractStage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpression;

/**
 * Compiles Scraper objects into CompiledScraper objects by pre-compiling their
 * XPaths, regular expressions and pipelines.
 */
public final class ScraperCompiler
{
	private final XPathCompiler xpathCompiler;
	private final JsonCodec jsonCodec;

	public ScraperCompiler()
	{
		this.xpathCompiler = new XPathCompiler();
		// Unknown properties are ignored so that stage configurations carrying extra fields still
		// convert to the typed config classes.
		this.jsonCodec = new JsonCodec().ignoreUnknownProperties();
	}

	/**
	 * Adds one stage per SIMPLE or DYNAMIC entry, in list order, and entries of any other type are
	 * skipped. The result is null both for a null list and when no stage was added, for example
	 * with an empty list, so callers get null rather than an empty pipeline.
	 */
	private Pipeline<ScraperPipelineData> buildPipeline(List<Scraper.PipelineStageConfig> stageConfig, Map<String, String> namespaces)
	{
		if (stageConfig == null) return null;
		Pipeline<ScraperPipelineData> pipeline = new Pipeline<ScraperPipelineData>(stageConfig.size());

		for (Scraper.PipelineStageConfig stage : stageConfig)
		{
			switch (stage.getType())
			{
				case SIMPLE :
					SimpleScraperPipelineStageConfig simple = jsonCodec.convert(stage.getConfiguration(), SimpleScraperPipelineStageConfig.class);
					pipeline.appendStage(new ValueExtractStage(simple, namespaces));
					break;
				case DYNAMIC :
					DynamicScraperPipelineStageConfig dynamic = jsonCodec.convert(stage.getConfiguration(), DynamicScraperPipelineStageConfig.class);
					pipeline.appendStage(new DynamicXPathStage(dynamic, namespaces));
					break;
			}
		}
		if (pipeline.length() == 0) return null;
		return pipeline;
	}

	private static PatternCache.CompiledPattern compilePattern(String regex)
	{
		// A null expression stays null, so the matching field of the compiled scraper stays unset.
		if (regex == null) return null;
		return PatternCache.compile(regex);
	}

	/**
	 * Keeps the input order and drops null or empty strings, so a list of three entries where one
	 * is empty yields two expressions. A null collection gives null, not an empty list.
	 */
	private ArrayList<XPathExpression> compileXPaths(Collection<String> xpaths, Map<String, String> namespaces)
	{
		if (xpaths == null) return null;
		ArrayList<XPathExpression> compiled = new ArrayList<XPathExpression>(xpaths.size());

		for (String xpath : xpaths)
			if (xpath != null && !xpath.isEmpty())
				compiled.add(xpathCompiler.compile(xpath, namespaces));
		return compiled;
	}

	/*
	 * Public methods.
	 */

	/**
	 * Compile an uncompiled Scraper into a CompiledScraper object ready for use by the pipeline.
	 */
	public final CompiledScraper compile(Scraper scraper)
	{
		CompiledScraper compiledScraper = new CompiledScraper();
		compiledScraper.setTotalResultsXPaths(compileXPaths(scraper.getTotalResultsXPaths(), scraper.getNamespaces()));
		compiledScraper.setTotalResultsRegularExpression(compilePattern(scraper.getTotalResultsRegExp()));

		compiledScraper.setNoResultsXPaths(compileXPaths(scraper.getNoResultsXPaths(), scraper.getNamespaces()));
		compiledScraper.setNoResultsRegExp(compilePattern(scraper.getNoResultsRegExp()));

		compiledScraper.setResultXPaths(compileXPaths(scraper.getResultXPaths(), scraper.getNamespaces()));
		compiledScraper.setResultRegexp(compilePattern(scraper.getResultRegexp()));

		compiledScraper.setErrorXPaths(compileXPaths(scraper.getErrorXPaths(), scraper.getNamespaces()));
		compiledScraper.setErrorRegexp(compilePattern(scraper.getErrorRegexp()));

		// The pipelines use the same namespace map as the top-level XPaths, so prefixes resolve
		// the same way in stages and in expressions.
		compiledScraper.setResultPipeline(buildPipeline(scraper.getResultPipeline(), scraper.getNamespaces()));
		compiledScraper.setSingleResultPipeline(buildPipeline(scraper.getSingleResultPipeline(), scraper.getNamespaces()));
		compiledScraper.setIgnoreFirst(scraper.getIgnoreFirst());

		compiledScraper.setVersion(4);
		return compiledScraper;
	}
}
