/*
 * Fieldless predicate rendered as [not(@style)]; the private constructor leaves getInstance as the
 * way outside code gets it, and all instances compare equal.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class NoStyleAttribute implements StylePredicate {

	private static final NoStyleAttribute INSTANCE = new NoStyleAttribute();

	@Override
	public String toString() {
		return "[not(@style)]";
	}

	public static NoStyleAttribute getInstance() {
		return INSTANCE;
	}
}
