/*
 * Fills one Page by applying each compiled scraper in order to the same document. For each scraper
 * it runs the error check unless errors are ignored, which throws a PageError. A no-results match
 * sets the total to zero and skips the scraper; otherwise the digits of a total-count text become
 * the total. It then runs the result pipeline on each node from findNodes, falling back to the
 * single-result pipeline on the document element when no row came out. A later scraper's total
 * overwrites an earlier one, and firstMatchOnly stops after the first scraper that yields rows.
 */
package pages;

import app.regex.PatternCache;

import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Pipeline;
import com.syvifen.scraper.data.PipelineStageData;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.ScraperInput;
import com.syvifen.scraper.data.ScraperPipelineData;

import html.HtmlSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpression;

import net.sf.saxon.dom.DOMNodeList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import request.RequestContext;
import scraper.dynamic.DynamicStageException;
import scraper.xpath.ResultBoxer;
import scraper.xpath.TextExtractor;
import xmlutil.TimeoutCheck;
import xpath.XPathCompiler;

/**
 * Applies compiled scrapers to a document: error, no-results and total-count checks, then one row per result node.
 */
public class NodeFinder {
	private static final XPathCompiler xpathCompiler = new XPathCompiler();
	private static final HtmlSerializer htmlSerializer = new HtmlSerializer();
	private static final ResultBoxer resultBoxer = new ResultBoxer();

	public Page find(List<CompiledScraper> scrapers, Document document, ScraperInput input, boolean firstMatchOnly,
			boolean ignoreErrors, Scraper.QueryType queryType, RequestContext ctx) throws Page.PageError {
		TimeoutCheck timeoutCheck = new TimeoutCheck(ctx);
		List<Map<String, Object>> results = new ArrayList<>();
		Page page = new Page();
		// The offset comes from the input unchanged and the results list is attached at once, so
		// rows added below appear in the page.
		page.setOffset(input.getOffset());
		page.setResults(results);
		for (CompiledScraper scraper : scrapers) {
			if (!ignoreErrors) {
				String error = findText(document, scraper.getErrorXPaths(), scraper.getErrorRegexp(), ctx);
				if (error != null) {
					throw new Page.PageError(Page.ErrorType.SearchException, error);
				}
			}
			if (findText(document, scraper.getNoResultsXPaths(), scraper.getNoResultsRegExp(), ctx) != null) {
				page.setTotalResults(0L);
				continue;
			}
			String total = findText(document, scraper.getTotalResultsXPaths(), scraper.getTotalResultsRegularExpression(), ctx);
			// Only digits are kept, so "1,234 results" gives 1234; text without digits leaves the
			// total unset.
			if (total != null && !total.replaceAll("\\D", "").isEmpty()) {
				page.setTotalResults(Long.valueOf(total.replaceAll("\\D", "")));
			}
			int found = 0;
			if (scraper.getResultPipeline() != null) {
				// The count is the room left: with maxResults 50 and 20 rows already, at most 30
				// nodes are taken, and a count of zero or less takes none.
				NodeList nodes = findNodes(document, scraper, input.getMaxResults() - results.size(), ctx);
				for (int i = 0; i < nodes.getLength(); i++) {
					// Checked before each node, so a long node list is measured against the
					// request's time budget between extractions.
					timeoutCheck.ensureCondition();
					Map<String, Object> row = extract(scraper.getResultPipeline(), scraper, nodes.item(i), document, queryType, input, ctx);
					// A null row, from a failed stage or no non-default value, is neither added
					// nor counted.
					if (row != null) {
						results.add(row);
						found++;
					}
				}
			}
			// The single-result pipeline runs only when the node pipeline gave no rows, on the
			// whole document element.
			if (found == 0 && scraper.getSingleResultPipeline() != null) {
				Map<String, Object> row = extract(scraper.getSingleResultPipeline(), scraper, document.getDocumentElement(), document, queryType, input, ctx);
				if (row != null) {
					results.add(row);
					found++;
				}
			}
			if (firstMatchOnly && found > 0) {
				break;
			}
		}
		return page;
	}

	/** The result nodes of a scraper, boxed by its result regexp where it has one, skipping the ignored first ones. */
	public static NodeList findNodes(Document document, CompiledScraper scraper, int count, RequestContext ctx) {
		final List<Node> nodes = new ArrayList<>();
		List<XPathExpression> xpaths = scraper.getResultXPaths();
		if (xpaths != null && !xpaths.isEmpty()) {
			if (scraper.getResultRegexp() != null) {
				// With a result regexp, the boxer takes over entirely, including skipping the
				// ignored first nodes and the count limit.
				return resultBoxer.boxNodes(document, xpaths, scraper.getResultRegexp(), scraper.getIgnoreFirst(), count, PatternCache.cancellableLimit(ctx));
			}
			NodeList all = xpathCompiler.evaluate(document, xpaths);
			// With ignoreFirst 2, ten nodes and count 5, nodes at positions 2 to 6 are returned.
			for (int i = scraper.getIgnoreFirst(); i < all.getLength() && nodes.size() < count; i++) {
				nodes.add(all.item(i));
			}
		}
		return new DOMNodeList(nodes);
	}

	private static Map<String, Object> extract(Pipeline<ScraperPipelineData> pipeline, CompiledScraper scraper, Node node, Document document,
			Scraper.QueryType queryType, ScraperInput input, RequestContext ctx) {
		// One null slot per stage, so each stage can store its data at its own index.
		List<PipelineStageData> stageData = new ArrayList<>(Collections.<PipelineStageData>nCopies(pipeline.length(), null));
		ScraperPipelineData data = new ScraperPipelineData(scraper, node, document, queryType, input.getBaseURL(), stageData);
		try {
			for (int i = 0; i < pipeline.length(); i++) {
				// Each stage takes the previous stage's output, so the order of the stages is the
				// order of processing.
				data = pipeline.getStages().get(i).process(i, data, ctx);
			}
		} catch (DynamicStageException e) {
			// A DynamicStageException drops the row instead of failing the page.
			return null;
		}
		return data.isNonDefaultValueFound() ? data.getResult() : null;
	}

	/** The first non-blank text of the nodes the xpaths select, or the first value the regexp takes from it. */
	private static String findText(Document document, List<XPathExpression> xpaths, PatternCache.CompiledPattern regexp, RequestContext ctx) {
		// No xpaths, and likewise an empty list, means no text and so a failed check.
		if (xpaths == null) {
			return null;
		}
		for (XPathExpression xpath : xpaths) {
			NodeList nodes = XPathCompiler.evaluateNodes(xpath, document);
			for (int i = 0; i < nodes.getLength(); i++) {
				String text = htmlSerializer.getText(nodes.item(i));
				// Blank nodes are skipped, so the first node with visible text decides.
				if (text == null || text.trim().isEmpty()) {
					continue;
				}
				if (regexp == null) {
					return text.trim();
				}
				// When the regexp takes nothing from this text, the search goes on to the next
				// node.
				List<String> values = TextExtractor.extractAll(text, regexp, null, ctx, false);
				if (values != null) {
					return values.get(0).trim();
				}
			}
		}
		return null;
	}
}
