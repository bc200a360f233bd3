/*
 * Completes and returns the same Page object from Params. It assigns a guid if none is set, copies
 * the ids, URL, post data and cookies, and sets the source only when includeSource is true. Then
 * it goes through each row: it drops null values unless they are to be kept, resolves URL
 * properties against the base URL and records field names. Finally it sets the counts of rows and
 * distinct fields.
 */
package pages;

import com.syvifen.data.Page;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

/**
 * Completes a page the NodeFinder made: ids, address, source, URL properties resolved against the page, counts.
 */
public class PageBuilder {

	@AllArgsConstructor
	public static final class Params {
		final UUID connectorGuid;
		final UUID connectorVersionGuid;
		final Collection<String> urlProperties;
		final URL baseUrl;
		final String pageUrl;
		final String pageUrlPostData;
		final List<String> cookies;
		final Page page;
		final boolean includeSource;
		final String source;
		final boolean keepNullValues;
		final UUID queryGuid;
	}

	public Page build(Params params) {
		Page page = params.page;
		if (page.getGuid() == null) {
			page.setGuid(UUID.randomUUID());
		}
		page.setConnectorGuid(params.connectorGuid);
		page.setConnectorVersionGuid(params.connectorVersionGuid);
		page.setQueryGuid(params.queryGuid);
		page.setPageUrl(params.pageUrl);
		page.setPageUrlPostData(params.pageUrlPostData);
		page.setCookies(params.cookies);
		if (params.includeSource) {
			page.setSource(params.source);
		}
		if (page.getResults() != null) {
			Set<String> fields = new LinkedHashSet<>();
			for (Map<String, Object> row : page.getResults()) {
				if (!params.keepNullValues) {
					// removeIf on the values view removes those entries from the row map itself.
					row.values().removeIf(Objects::isNull);
				}
				if (params.urlProperties != null && params.baseUrl != null) {
					for (String property : params.urlProperties) {
						// Only String values are resolved; absent keys and other types are left as
						// they are.
						if (row.get(property) instanceof String) {
							row.put(property, resolve(params.baseUrl, (String) row.get(property)));
						}
					}
				}
				for (String key : row.keySet()) {
					// Keys containing "/_" stay in the row but are not counted as returned fields;
					// the set counts each name once across all rows.
					if (!key.contains("/_")) {
						fields.add(key);
					}
				}
			}
			page.setResultsReturned(page.getResults().size());
			page.setFieldsReturned(fields.size());
		}
		return page;
	}

	private static String resolve(URL base, String value) {
		if (value.startsWith("javascript:")) {
			return value;
		}
		try {
			return new URL(base, value).toString();
		} catch (MalformedURLException e) {
			return value;
		}
	}
}
