/*
 * Holds a deadline fixed at construction, and the three query methods all report whether it has
 * not passed; DEFAULT never expires.
 */
package request;

public class RequestContext {

	public static final RequestContext DEFAULT = new RequestContext(Long.MAX_VALUE);

	private final long deadline;

	public RequestContext(long timeoutMillis) {
		long now = System.currentTimeMillis();
		// Clamps instead of overflowing, so a huge timeout gives Long.MAX_VALUE, which hasTimeLeft
		// treats as no deadline.
		this.deadline = timeoutMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeoutMillis;
	}

	public boolean hasTimeLeft() {
		return deadline == Long.MAX_VALUE || System.currentTimeMillis() < deadline;
	}

	public boolean isRunning() {
		return hasTimeLeft();
	}

	public boolean isActive() {
		return hasTimeLeft();
	}
}
