/*
 * Fieldless predicate rendered as [not(@clazz)]; the private constructor leaves getInstance as the
 * way outside code gets it, and all instances compare equal.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class NoClassAttribute implements StylePredicate {

	private static final NoClassAttribute INSTANCE = new NoClassAttribute();

	@Override
	public String toString() {
		return "[not(@clazz)]";
	}

	public static NoClassAttribute getInstance() {
		return INSTANCE;
	}
}
