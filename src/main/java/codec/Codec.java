/*
 * Static helpers for URL encoding and Base64. Encoding returns bytes, and decoding reads the
 * result as UTF-8 text.
 */
package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import util.UrlUtils;

public final class Codec {

	private Codec() {
	}

	public static String urlEncode(String value) {
		return UrlUtils.encode(value);
	}

	public static byte[] base64Encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static String base64Decode(String data) {
		return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
	}
}
