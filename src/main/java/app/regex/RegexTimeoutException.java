/*
 * Thrown by TimeoutCharSequence when a MatchBudget reports that it is spent.
 */
package app.regex;

@SuppressWarnings("serial")
public final class RegexTimeoutException extends RuntimeException {

}
