/*
 * Converts primitives and strings to and from bytes. Numbers use ByteBuffer's default big-endian
 * order, so fromInt(1) gives 0,0,0,1, and strings use UTF-8.
 */
package convert;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ByteConverter {
	public static byte[] fromBoolean(boolean value) {
		return new byte[] { (byte) (value ? 1 : 0) };
	}

	public static byte[] fromShort(short value) {
		return ByteBuffer.allocate(2).putShort(value).array();
	}

	public static byte[] fromInt(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] fromLong(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static byte[] fromFloat(float value) {
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	public static byte[] fromDouble(double value) {
		return ByteBuffer.allocate(8).putDouble(value).array();
	}

	public static byte[] fromString(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Any nonzero byte reads as true, not only 1.
	 */
	public static boolean getBoolean(byte[] data, int offset) {
		return data[offset] != 0;
	}

	/**
	 * The offset is absolute. Too few bytes after it throws IndexOutOfBoundsException.
	 */
	public static short getShort(byte[] data, int offset) {
		return ByteBuffer.wrap(data).getShort(offset);
	}

	public static int getInt(byte[] data, int offset) {
		return ByteBuffer.wrap(data).getInt(offset);
	}

	public static long getLong(byte[] data, int offset) {
		return ByteBuffer.wrap(data).getLong(offset);
	}

	public static float getFloat(byte[] data, int offset) {
		return ByteBuffer.wrap(data).getFloat(offset);
	}

	public static double getDouble(byte[] data, int offset) {
		return ByteBuffer.wrap(data).getDouble(offset);
	}

	public static String getString(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.UTF_8);
	}
}
