/*
 * Contract for a token that can be merged, named and normalized.
 */
package app.align;

public interface AlignToken {

	Object getData();

	AlignToken merge(AlignToken other);

	String getName();

	void normalize();
}
