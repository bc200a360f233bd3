/*
 * A step that renders itself as a string, given a verbose flag.
 */
package step;

public interface Step {

	String format(boolean verbose);
}
