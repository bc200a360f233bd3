/*
 * Turns a list of node tree builders into aligned tokens.
 */
package app.align;

import java.util.List;

public interface Aligner {

	List<AlignToken> attachAll(List<NodeTreeBuilder> sequences);
}
