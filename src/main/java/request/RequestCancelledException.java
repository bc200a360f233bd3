/*
 * An unchecked exception carrying the fixed message "Request cancelled".
 */
package request;

public class RequestCancelledException extends RuntimeException {

	public RequestCancelledException() {
		super("Request cancelled");
	}
}
