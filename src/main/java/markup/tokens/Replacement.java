/*
 * Anything that supplies replacement text through getText.
 */
package markup.tokens;

public interface Replacement {

	String getText();
}
