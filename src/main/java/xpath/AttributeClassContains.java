/*
 * Predicate holding a class value, rendered as [@clazz~value]; Lombok makes instances with equal
 * values compare equal.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public final class AttributeClassContains implements StylePredicate {

	public final String value;

	@Override
	public String toString() {
		return "[@clazz~" + value + "]";
	}
}
