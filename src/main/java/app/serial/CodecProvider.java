package app.serial;

import api.ElementNode;

public final class CodecProvider {

	private static final KsonScalarCodec codec = new KsonScalarCodec();

	public static ElementNode getCodec() {
		return codec;
	}
}
