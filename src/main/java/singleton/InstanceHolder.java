/*
 * Creates one Instance at class load and returns it to every caller.
 */
package singleton;

public final class InstanceHolder {
	private static Instance INSTANCE = new Instance();

	public static Instance getInstance() {
		return INSTANCE;
	}
}
