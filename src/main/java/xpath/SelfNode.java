/*
 * Shared fieldless predicate rendered as ".", the XPath self node; its constructor is private, so
 * callers use getInstance.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class SelfNode implements StylePredicate {

	private static final SelfNode INSTANCE = new SelfNode();

	@Override
	public String toString() {
		return ".";
	}

	public static SelfNode getInstance() {
		return INSTANCE;
	}
}
