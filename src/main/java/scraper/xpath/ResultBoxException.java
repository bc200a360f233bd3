/*
 * A checked exception with no state, caught by ResultBoxer while boxing matches.
 */
package scraper.xpath;

public final class ResultBoxException extends Exception
{
    public ResultBoxException() {
    }
}
