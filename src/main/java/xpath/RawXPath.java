/*
 * Predicate whose value is emitted verbatim by toString, so it carries raw XPath text; equality
 * follows value.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
@EqualsAndHashCode
public class RawXPath implements StylePredicate {

	public final String value;

	@Override
	public String toString() {
		return value;
	}
}
