/*
 * Checked exception whose message carries an API call failure back to the caller.
 */
package api;

final class ApiException extends Exception
{
	ApiException(String msg)
	{
		super(msg);
	}
}
