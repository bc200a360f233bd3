/*
 * Shared fieldless step rendered as text(); its constructor is private, so callers obtain the
 * single shared instance through getInstance.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class TextNode implements StylePredicate {

	private static final TextNode INSTANCE = new TextNode();

	@Override
	public String toString() {
		return "text()";
	}

	public static TextNode getInstance() {
		return INSTANCE;
	}
}
