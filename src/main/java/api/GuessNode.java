/*
 * A tree node whose children and rows default to empty lists and whose property, XPath and type
 * default to null.
 */
package api;

import java.util.Collections;
import java.util.List;

public interface GuessNode {

	default List<? extends GuessNode> getChildren() {
		return Collections.emptyList();
	}

	default List<List<String>> getRows() {
		return Collections.emptyList();
	}

	default String getProperty() {
		return null;
	}

	default String getXPath() {
		return null;
	}

	default String getType() {
		return null;
	}
}
