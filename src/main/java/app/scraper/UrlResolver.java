/*
 * Turns link text found on a page into usable URLs. applyTemplate can extract the URL from text
 * with a pre-process regex and substitutes it into a template. resolve cleans spaces and
 * backslashes and makes a relative URL absolute against the base URL given at construction.
 */
package app.scraper;

import app.regex.RegexPattern;

import app.regex.PatternCache;
import request.RequestContext;

import com.syvifen.data.Page;

import java.beans.ConstructorProperties;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;


public class UrlResolver {
	private static final RegexPattern spacePattern = new RegexPattern("[\\s\u00A0]");
	public static final RegexPattern javascriptPattern = new RegexPattern("(?i)^javascript:");
	/**
	 * Group 2 holds the URL passed to window.open; the \1 backreference makes it end at the same
	 * kind of quote it began with.
	 */
	public static final Pattern windowOpenPattern = Pattern.compile("(?i)window *?. *?open *?\\( *('|\")(.*?)\\1");
	public static final Pattern postBackPattern = Pattern.compile("(?:WebForm_PostBackOptions|__doPostBack) *\\( *('|\")(?:.*?)\\1 *, *('|\")(?:.*?)\\2");

	public boolean html;
	private URL baseUrl;
	private PatternCache.CompiledPattern urlPreProcess;
	private String urlTemplate;

	public String resolve(String url) {
		String result = url;
		result = result.replaceAll("# +", "#");

		// Replace spaces
		result = spacePattern.replaceAll(result, "%20");

		// Normalise backslashes to slashes
		result = result.replace('\\', '/');

		// Check URL format
		if (isAbsolute(result)) {
			// A bare scheme with nothing after it gives null rather than a URL.
			if (!result.equals("http://") && !result.equals("https://")) {
				return result;
			}
			return null;
		}
		else if (result.indexOf("://") >= 0) {
			return result;
		}

		// Create absolute
		URL absoluteUrl;
		try {
			// Relative forms such as "../item" or "?page=2" are resolved by java.net.URL against
			// baseUrl; a malformed result gives null.
			absoluteUrl = new URL(baseUrl, result);
		} catch (MalformedURLException e) {
			return null;
		}
		return absoluteUrl.toString();
	}

	public static boolean isAbsolute(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return false;
		}
		return true;
	}

	@SneakyThrows
	public String applyTemplate(String text, RequestContext requestContext) {
		String url = text;
		// Run search
		if (this.urlPreProcess != null) {
			// The text must contain a match; no match, or a first group that is blank after
			// trimming, gives null.
			Matcher matcher = this.urlPreProcess.matcher(text, PatternCache.cancellableLimit(requestContext));
			if (!matcher.find()) {
				return null;
			}

			// Use first capturing group for URL
			try {
				url = matcher.group(1);
			} catch (Exception ex) {
				// A pattern without a capturing group makes group(1) throw, and that is reported
				// as a definition error.
				throw new Page.PageError(Page.ErrorType.DefinitionError, "Bad URL regular exrpession: remember it's the first capturing group.");
			}
			url = url.trim();
			if (url.length() == 0) {
				return null;
			}
		}
		// Apply template
		if (this.urlTemplate != null && this.urlTemplate.length() > 0) {
			// Every "${text}" in the template is replaced with the URL as is, e.g. "/item/${text}"
			// with "42" gives "/item/42".
			url = this.urlTemplate.replace("${text}", url);
		}
		return url;
	}

	@ConstructorProperties({"html", "baseUrl", "urlPreProcess", "urlTemplate"})
	public UrlResolver(boolean html, URL baseUrl, PatternCache.CompiledPattern urlPreProcess, String urlTemplate) {
		super();
		this.html = html;
		this.baseUrl = baseUrl;
		this.urlPreProcess = urlPreProcess;
		this.urlTemplate = urlTemplate;
	}


}
