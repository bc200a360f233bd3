/*
 * Turns a loaded DOM into a Page by running one compiled scraper over it with NodeFinder and then
 * finishing the page with PageBuilder. fetchPage is the usual entry point. It substitutes a blank
 * Page when there is no usable DOM or URL, or when the scraper has no result pipeline. It converts
 * a Page.PageError into an error page and sets the title and URL on whatever page it ends up with.
 * It then records the result in a small cache keyed by ParseParameter.
 */
package com.syvifen.builder.api.builder;

import pages.NodeFinder;
import pages.PageBuilder;
import request.RequestContext;
import xpath.XPathCompiler;
import xpath.XPathException;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Pipeline;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.ScraperInput;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.beans.ConstructorProperties;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import org.w3c.dom.Document;

public class Parser {

	/**
	 * Shared by every fetchPage call; applyTitle uses it to compile the title XPath each time it
	 * runs.
	 */
	private final XPathCompiler xpathHelper = new XPathCompiler();
	private final PageBuilder pageBuilder   = new PageBuilder();

	/**
	 * Equals and hashCode are generated over all six fields, which lets an instance act as the key
	 * of pageCache.
	 */
	@EqualsAndHashCode @ToString
	static final class ParseParameter {
		final UUID connectorGuid;
		final UUID connectorVersionGuid;
		final int pageNumber;
		final String pageUrl;
		final Document dom;
		final WebQueryConfiguration configuration;

		@ConstructorProperties({ "connectorGuid", "connectorVersionGuid", "pageNumber", "pageUrl", "dom", "configuration" })
		public ParseParameter ( UUID connectorGuid, UUID connectorVersionGuid, int pageNumber, String pageUrl, Document dom, WebQueryConfiguration configuration ) {
			this.connectorGuid = connectorGuid;
			this.connectorVersionGuid = connectorVersionGuid;
			this.pageNumber = pageNumber;
			this.pageUrl = pageUrl;
			this.dom = dom;
			this.configuration = configuration;
		}
	}

	/**
	 * Bounded to ten entries; Guava evicts older entries once the cache grows past that size.
	 */
	private final Cache<ParseParameter, Page> pageCache = CacheBuilder.newBuilder().maximumSize(10).build();

	public Parser() {
	}

	/**
	 * Builds the scraper input from the page URL, a cap of 10000 results and pageNumber as the
	 * offset. It runs NodeFinder with this single scraper, stamps the connector ids on the raw
	 * page and hands it to PageBuilder for the final result. A pageUrl that is not a valid URL
	 * throws MalformedURLException before any scraping happens.
	 */
	public Page makePage( UUID connectorGuid, UUID connectorVersionGuid, CompiledScraper scraper, String pageUrl, String pageSource, Document dom, int pageNumber, Collection<String> urlProperties, Scraper.QueryType queryType ) throws MalformedURLException, Page.PageError {
		URL url = new URL( pageUrl );

		ScraperInput scraperInput = new ScraperInput();
		scraperInput.setBaseURL( url );
		scraperInput.setMaxResults( 10000 );
		scraperInput.setOffset( pageNumber );

		List<CompiledScraper> scrapers = Arrays.asList( scraper );
		NodeFinder nodeFinder = new NodeFinder();

		Page page = nodeFinder.find( scrapers, dom, scraperInput, false, false, queryType, RequestContext.DEFAULT );
		page.setConnectorGuid( connectorGuid );
		page.setConnectorVersionGuid( connectorVersionGuid );

		// pageSource is passed through unchanged; fetchPage always supplies null for it.
		final PageBuilder.Params params = new PageBuilder.Params( connectorGuid, connectorVersionGuid, urlProperties, url, pageUrl, null, null, page, false, pageSource, false, null );
		return pageBuilder.build( params );
	}

	final Page fetchPage( final ParseParameter parameters, final CompiledScraper scraper, final Scraper.QueryType queryType ) {

		final String pageUrl = parameters.pageUrl;
		final Document dom = parameters.dom;

		Pipeline pipeline = scraper.getResultPipeline();
		Page page = pageCache.getIfPresent( parameters );

		try {
			// A null DOM, a null or empty URL, or "about:blank" all count as an empty page, so no
			// scraping is attempted for them.
			final boolean empty = dom == null || pageUrl == null || pageUrl.isEmpty() || pageUrl.equals( "about:blank" );

			if ( empty || pipeline == null || pipeline.length() == 0 ) {
				page = new Page();
			}
			else {
				// Callers number pages from 1, but makePage expects an offset, so page 1 becomes
				// offset 0 and page 3 becomes offset 2.
				int pageNumber = parameters.pageNumber - 1;

				// Input pageNumber is actually the offset
				page = makePage( parameters.connectorGuid, parameters.connectorVersionGuid, scraper, pageUrl, null, dom, pageNumber, parameters.configuration.getUrlProperties(), queryType );
			}
		}
		catch ( Page.PageError e ) {
			// A scraper-reported failure becomes an ordinary page carrying the error, so it is
			// returned and cached instead of thrown.
			page = e.toPage();
		}
		catch (Exception e) {
			// Any other failure, including a malformed URL, is rethrown unchecked, and the cache
			// put below is skipped.
			throw new RuntimeException(e);
		} finally {
			// On the rethrow path, page still holds whatever getIfPresent returned, possibly null,
			// so the title and URL are set only when a page exists.
			if ( page != null ) {
				applyTitle( page, dom, xpathHelper );

				page.setPageUrl( pageUrl );
			}
		}

		pageCache.put( parameters, page );

		return page;
	}

	/**
	 * Applies the page title.
	 *
	 * @param page       the result
	 * @param dom        the dom
	 * @param xpathHelper the xpath xpathHelper
	 *
	 * @throws XPathException if anything goes wrong
	 */
	@SneakyThrows(XPathException.class)
	private static void applyTitle( Page page, Document dom, XPathCompiler xpathHelper ) {
		// With no DOM, the title is "No title". Otherwise it is the text of the first title
		// element, trimmed, and a null or blank text also falls back to "No title". For example, "
		// Home \n" becomes "Home".
		if ( dom == null ) {
			page.setTitle( "No title" );
		}
		else {
			page.setTitle( XPathCompiler.toText( xpathHelper.compile( "//title[1]" ), dom ) );
			if ( page.getTitle() == null || page.getTitle().trim().isEmpty() ) {
				page.setTitle( "No title" );
			}
			else {
				page.setTitle( page.getTitle().trim() );
			}
		}
	}

}
