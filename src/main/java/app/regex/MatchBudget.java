package app.regex;

/** Checked at each character a regex reads; false once the budget is spent. */
public interface MatchBudget {
	/**
	 * Called once per character read, so the check itself has to stay cheap.
	 */
	boolean withinBudget();
}
