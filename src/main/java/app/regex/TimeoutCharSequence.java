package app.regex;

final class TimeoutCharSequence implements CharSequence {
	private CharSequence text;
	private MatchBudget timeout;
	
	private TimeoutCharSequence(CharSequence text, MatchBudget timeout) {
		this.text = text;
		this.timeout = timeout;
	}
	
	TimeoutCharSequence(String text, MatchBudget timeout) {
		this((CharSequence) text, timeout);
	}

	public final char charAt(int index) {
		if (Thread.interrupted()) {
			throw sneakyThrow(new InterruptedException());
		}
		if (timeout != null && !timeout.isEnabled()) {
			throw new RegexTimeoutException();
		}
		return text.charAt(index);
	}

	public final int length() {
		return text.length();
	}

	public final CharSequence subSequence(int start, int end) {
		return new TimeoutCharSequence(text.subSequence(start, end), timeout);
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
