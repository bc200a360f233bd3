/*
 * Checks a scraper for regressions by re-parsing the saved page sources of stored query examples
 * and comparing the fresh results with the saved ones. checkForRegression runs the multi, zero and
 * error example groups through checkExamples. checkExamples loads each saved source into a DOM,
 * parses it with Parser.fetchPage and compares the result in compareResults. Any page that differs
 * marks its example and the shared Regressions object as REGRESSION.
 */
package com.syvifen.builder.api.builder;

import dom.DomLoader;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.syvifen.builder.api.builder.data.PageRegression;
import com.syvifen.builder.api.builder.data.QueryRegression;
import com.syvifen.builder.api.builder.data.RegressionStatus;
import com.syvifen.builder.api.builder.data.Regressions;
import com.syvifen.builder.data.QueryExample;
import com.syvifen.builder.data.QueryExamples;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RegressionFormer {
	private static final Logger logger = LoggerFactory.getLogger( RegressionFormer.class );

	/**
	 * One Regressions instance is shared by all three groups, so a differing page in any group
	 * sets the overall status. A null group stays null in the result.
	 */
	public Regressions checkForRegression( QueryExamples examples, Parser parser, CompiledScraper scraper, final WebQueryConfiguration configuration ) {
		final Regressions regressions = new Regressions();

		regressions.setMulti( checkExamples( regressions, examples.getMulti(), parser, scraper, configuration, false ) );
		regressions.setZero( checkExamples( regressions, examples.getZero(), parser, scraper, configuration, false ) );
		regressions.setError( checkExamples( regressions, examples.getError(), parser, scraper, configuration, false ) );

		return regressions;
	}

	@SneakyThrows({ SAXException.class, IOException.class })
	List<QueryRegression> checkExamples( final Regressions regressions, final List<QueryExample> examples, Parser parser, CompiledScraper scraper, final WebQueryConfiguration config, boolean updateExample ) {
		if ( examples == null ) {
			return null;
		}

		final List<QueryRegression> results = new ArrayList<QueryRegression>();
		for ( final QueryExample example : examples ) {
			RegressionStatus status = RegressionStatus.OK;

			// Re-parse each stored page and compare it with the stored results
			final List<PageRegression> children = new ArrayList<PageRegression>();
			// The counter advances for skipped pages too, so each parsed page keeps its position;
			// the third stored page is parsed as page 3, which is offset 2.
			int pageNumber = 1;
			if ( example.getPages() != null && !updateExample ) {
				for ( final Page page : example.getPages() ) {
					// A page without a saved source or saved results cannot be compared, so it
					// gets no child entry.
					if ( page == null || page.getResults() == null || page.getSource() == null ) {
						pageNumber++;
						continue;
					}
					Document dom = DomLoader.load( page.getSource(), config.getPlayback().isJavascriptDisabled() );
					Page result = parser.fetchPage( new Parser.ParseParameter( null, null, pageNumber, page.getPageUrl(), dom, config ), scraper, Scraper.QueryType.HTML );

					final PageRegression regression = compareResults( page, result );

					if ( regression != null ) {
						status = RegressionStatus.REGRESSION;
						regressions.setStatus( RegressionStatus.REGRESSION );
					}

					// A null child means that page matched, so the children stay aligned with the
					// compared pages.
					children.add( regression );
					pageNumber++;
				}
			}
			results.add( new QueryRegression( status, children ) );
		}

		return results;
	}

	/**
	 * Builds the PageRegression before checking, around the same two sets, so every issue added
	 * below ends up in the returned object. Returns null when no differences were found.
	 */
	private static PageRegression compareResults( final Page storedPage, final Page parsedPage ) {

		Set<String> issues = new HashSet<String>();
		Set<String> resultIssues = new HashSet<String>();
		PageRegression regression = new PageRegression( parsedPage, issues, resultIssues );

		if ( !Objects.equal( storedPage.getTotalResults(), parsedPage.getTotalResults() ) ) {
			issues.add( "Total results do not match: " + storedPage.getTotalResults() + " != " + parsedPage.getTotalResults() );
		}

		if ( !Objects.equal( storedPage.getError(), parsedPage.getError() ) ) {
			issues.add("Error does not match: " + storedPage.getError() + " != " + parsedPage.getError());
		}

		if ( !Objects.equal( storedPage.getResults(), parsedPage.getResults() ) ) {

			// A null result list is treated as empty, so null against an empty list is reported as
			// a count match.
			List<Map<String, Object>> results = Collections.emptyList();
			List<Map<String, Object>> parsedResults = parsedPage.getResults() == null ? results : parsedPage.getResults();
			List<Map<String, Object>> storedResults = storedPage.getResults() == null ? results : storedPage.getResults();
			if ( parsedResults.size() == storedResults.size() ) {

				// Loop through and compare results, see if there are differences.
				for ( int i = 0; i < storedResults.size(); i++ ) {
					Map<String, Object> storedResult = storedResults.get( i );
					Map<String, Object> parsedResult = parsedResults.get( i );

					// Only keys present in the stored result are checked; extra keys in the parsed
					// result are ignored.
					for ( Map.Entry<String, Object> entry : storedResult.entrySet() ) {
						// Both sides are normalized so that equal values of different types still
						// match; for example, a stored Integer 5 and a parsed Long 5 both become
						// 5.0.
						Object parsedValue  = normalize(parsedResult.get(entry.getKey()));
						Object storedValue = normalize(entry.getValue());

						if ( !Objects.equal( storedValue, parsedValue ) ) {
							logger.warn( "Does not match: {} != {}", entry.getValue(), parsedResult.get( entry.getKey() ) );
							resultIssues.add( entry.getKey() );
						}
					}
				}
				if ( resultIssues.size() != 0 ) {
					issues.add( "Field values do not match." );
				}
			}
			else {
				issues.add( "Number of extracted results do not match: " + storedResults.size() + " != " + parsedResults.size() );
			}
		}

		if ( issues.size() == 0 ) {
			return null;
		}
		return regression;
	}

	/**
	 * Maps a Date to its epoch milliseconds and any Number to a double, and applies the same rule
	 * to each element of a List through a lazy view. For example, a Date at 1000 ms becomes
	 * 1000.0. Other values are returned unchanged.
	 */
	static Object normalize( final Object value ) {
		if ( value instanceof List ) {
			return Lists.transform( (List<?>) value, new Function<Object, Object>() {
				@Override
				public Object apply(Object item) {
					return normalize(item);
				}
			});
		} else if ( value instanceof Date ) {
			return normalize(((Date) value).getTime());
		}
		if ( value instanceof Number ) {
			return ((Number) value).doubleValue();
		} else {
			return value;
		}
	}

}
