/*
 * Encodes bytes as lowercase hex, two digits per byte.
 */
package codec;

import com.google.common.io.BaseEncoding;

public class HexEncoder {
	public static String encode(byte[] data) {
		return BaseEncoding.base16().lowerCase().encode(data);
	}
}
