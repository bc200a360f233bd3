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

	public Regressions checkForRegression( QueryExamples examples, Parser parser, CompiledScraper ss, final WebQueryConfiguration configuration ) {
		final Regressions regressions = new Regressions();

		regressions.setMulti( checkExamples( regressions, examples.getMulti(), parser, ss, configuration, false ) );
		regressions.setZero( checkExamples( regressions, examples.getZero(), parser, ss, configuration, false ) );
		regressions.setError( checkExamples( regressions, examples.getError(), parser, ss, configuration, false ) );

		return regressions;
	}

	@SneakyThrows({ SAXException.class, IOException.class })
	List<QueryRegression> checkExamples( final Regressions regressions, final List<QueryExample> examples, Parser parser, CompiledScraper ss, final WebQueryConfiguration config, boolean updateExample ) {
		if ( examples == null ) {
			return null;
		}

		final List<QueryRegression> results = new ArrayList<QueryRegression>();
		for ( final QueryExample example : examples ) {
			RegressionStatus status = RegressionStatus.OK;

			// Re-parse each stored page and compare it with the stored results
			final List<PageRegression> children = new ArrayList<PageRegression>();
			int pageNumber = 1;
			if ( example.getPages() != null && !updateExample ) {
				for ( final Page page : example.getPages() ) {
					if ( page == null || page.getResults() == null || page.getSource() == null ) {
						pageNumber++;
						continue;
					}
					Document dom = DomLoader.load( page.getSource(), config.getPlayback().isJavascriptDisabled() );
					Page result = parser.fetchPage( new Parser.ParseParameter( null, null, pageNumber, page.getPageUrl(), dom, config ), ss, Scraper.QueryType.HTML );

					final PageRegression r = compareResults( page, result );

					if ( r != null ) {
						status = RegressionStatus.REGRESSION;
						regressions.setStatus( RegressionStatus.REGRESSION );
					}

					children.add( r );
					pageNumber++;
				}
			}
			results.add( new QueryRegression( status, children ) );
		}

		return results;
	}

	private static PageRegression compareResults( final Page page1, final Page page2 ) {

		Set<String> issues = new HashSet<String>();
		Set<String> resultIssues = new HashSet<String>();
		PageRegression r = new PageRegression( page2, issues, resultIssues );

		if ( !Objects.equal( page1.getTotalResults(), page2.getTotalResults() ) ) {
			issues.add( "Total results do not match: " + page1.getTotalResults() + " != " + page2.getTotalResults() );
		}

		if ( !Objects.equal( page1.getError(), page2.getError() ) ) {
			issues.add("Error does not match: " + page1.getError() + " != " + page2.getError());
		}

		if ( !Objects.equal( page1.getResults(), page2.getResults() ) ) {

			List<Map<String, Object>> results = Collections.emptyList();
			List<Map<String, Object>> oldResults = page2.getResults() == null ? results : page2.getResults();
			List<Map<String, Object>> newResults = page1.getResults() == null ? results : page1.getResults();
			if ( oldResults.size() == newResults.size() ) {

				// Loop through and compare results, see if there are differences.
				for ( int i = 0; i < newResults.size(); i++ ) {
					Map<String, Object> newResult = newResults.get( i );
					Map<String, Object> oldResult = oldResults.get( i );

					for ( Map.Entry<String, Object> entry : newResult.entrySet() ) {
						Object oldValue  = normalize(oldResult.get(entry.getKey()));
						Object newValue = normalize(entry.getValue());

						if ( !Objects.equal( newValue, oldValue ) ) {
							logger.warn( "Does not match: {} != {}", entry.getValue(), oldResult.get( entry.getKey() ) );
							resultIssues.add( entry.getKey() );
						}
					}
				}
				if ( resultIssues.size() != 0 ) {
					issues.add( "Field values do not match." );
				}
			}
			else {
				issues.add( "Number of extracted results do not match: " + newResults.size() + " != " + oldResults.size() );
			}
		}

		if ( issues.size() == 0 ) {
			return null;
		}
		return r;
	}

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
