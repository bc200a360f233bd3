/*
 * Checked error raised when compile(String) rejects an expression.
 */
package xpath;

public class XPathException extends Exception {

	public XPathException(String xpath, Throwable cause) {
		super("invalid xpath: " + xpath, cause);
	}
}
