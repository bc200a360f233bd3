/*
 * Position predicate rendered as [index], so 2 gives [2]; only code in the xpath package can
 * construct it.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class IndexPredicate implements StylePredicate {

	public final int index;

	@Override
	public String toString() {
		return "[" + index + "]";
	}
}
