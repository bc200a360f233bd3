/*
 * A read-only view of a window of a byte array, with hex encoding and concatenation helpers. The
 * array is kept by reference, not copied.
 */
package app.codec;

import com.google.common.primitives.Bytes;

import codec.HexEncoder;

import java.util.Arrays;

public class ByteSequence implements Comparable<ByteSequence> {
	public static final ByteSequence EMPTY = new ByteSequence(new byte[0]);

	public final byte[] array;
	public final int offset;
	public final int length;

	public ByteSequence(byte[] array) {
		this(array, 0, array.length);
	}

	public ByteSequence(byte[] array, int offset, int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	public byte[] toByteArray() {
		return Arrays.copyOfRange(array, offset, offset + length);
	}

	/**
	 * The window is handed as array, offset and length, so only its bytes are decompressed.
	 */
	public byte[] decompress() {
		return new KsonIo().decompress(array, offset, length);
	}

	public static byte[] concat(byte[]... arrays) {
		return Bytes.concat(arrays);
	}

	public static String encode(byte[] data) {
		return HexEncoder.encode(data);
	}

	@Override
	public int compareTo(ByteSequence other) {
		// Bytes compare unsigned, so 0x80 sorts after 0x7F.
		return Arrays.compareUnsigned(array, offset, offset + length, other.array, other.offset, other.offset + other.length);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ByteSequence)) {
			return false;
		}
		ByteSequence other = (ByteSequence) obj;
		// Only the windows are compared, so equal bytes in different arrays or at different
		// offsets count as equal.
		return Arrays.equals(array, offset, offset + length, other.array, other.offset, other.offset + other.length);
	}

	@Override
	public int hashCode() {
		// Hashes a copy of the window, matching equals.
		return Arrays.hashCode(toByteArray());
	}
}
