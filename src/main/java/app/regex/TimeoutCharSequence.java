/*
 * Wraps the text handed to a regex matcher so that each charAt first checks for thread
 * interruption and then spends one step of the MatchBudget, which ends a runaway match with an
 * exception. subSequence keeps the same budget, so slices count against one shared total.
 */
package app.regex;

final class TimeoutCharSequence implements CharSequence {
	private CharSequence text;
	private MatchBudget budget;
	
	private TimeoutCharSequence(CharSequence text, MatchBudget budget) {
		this.text = text;
		this.budget = budget;
	}
	
	TimeoutCharSequence(String text, MatchBudget budget) {
		this((CharSequence) text, budget);
	}

	public final char charAt(int index) {
		// Thread.interrupted clears the interrupt flag before the InterruptedException is thrown
		// unchecked through sneakyThrow.
		if (Thread.interrupted()) {
			throw sneakyThrow(new InterruptedException());
		}
		if (budget != null && !budget.withinBudget()) {
			throw new RegexTimeoutException();
		}
		return text.charAt(index);
	}

	public final int length() {
		return text.length();
	}

	public final CharSequence subSequence(int start, int end) {
		return new TimeoutCharSequence(text.subSequence(start, end), budget);
	}
	
	@Override
	public final String toString() {
		return text.toString();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
