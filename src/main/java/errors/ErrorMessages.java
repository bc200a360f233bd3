/*
 * Holds fixed user-facing error texts about URLs: current URL, credentials, missing URL and paging
 * tags.
 */
package errors;

public final class ErrorMessages {
	public static final String CURRENT_URL_REQUIRED = "This URL uses {current_url}, but no current URL is available.";
	public static final String CREDENTIALS_MISSING = "The URL needs credentials that have not been provided.";
	public static final String MISSING_URL = "No URL was given.";
	public static final String INVALID_PAGING = "This URL cannot be paged: it needs a {page} or {offset} tag.";

	private ErrorMessages() {
	}
}
