package xpath;

import api.ElementNode;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class IndexPredicate implements ElementNode {

	public final int index;

	@Override
	public String toString() {
		return "[" + index + "]";
	}
}
