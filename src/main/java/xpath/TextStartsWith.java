/*
 * Matches text whose leading word is value: appending a space to both sides stops Tot from
 * matching Total.
 */
package xpath;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class TextStartsWith implements StylePredicate {
	public final String value;

	@Override
	public String toString() {
		return "[starts-with(concat(normalize-space(.),' '),'" + value + " ')]";
	}
}
