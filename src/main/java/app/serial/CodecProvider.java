/*
 * Holds one CompactCodec, created when the class loads, and hands that same instance to every
 * caller.
 */
package app.serial;


public final class CodecProvider {

	private static final CompactCodec codec = new CompactCodec();

	public static KsonCodec getCodec() {
		return codec;
	}
}
