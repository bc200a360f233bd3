package app.serial;


public final class CodecProvider {

	private static final KsonScalarCodec codec = new KsonScalarCodec();

	public static KsonCodec getCodec() {
		return codec;
	}
}
