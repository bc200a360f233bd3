package api;

import java.util.Collections;
import java.util.List;

public interface ElementNode {

	default List<? extends ElementNode> getChildren() {
		return Collections.emptyList();
	}

	default List<List<String>> getRows() {
		return Collections.emptyList();
	}

	default String getText() {
		return null;
	}

	default String getLabel() {
		return null;
	}

	default String getValue2() {
		return null;
	}
}
