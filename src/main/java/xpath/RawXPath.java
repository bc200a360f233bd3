package xpath;

import api.ElementNode;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public class RawXPath implements ElementNode {

	public final String value;

	@Override
	public String toString() {
		return value;
	}
}
