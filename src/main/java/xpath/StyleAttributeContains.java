package xpath;

import api.ElementNode;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class StyleAttributeContains implements ElementNode {
	
	public final String value;

	@Override
	public String toString() {
		return "[@style~" + value + "]";
	}
}
