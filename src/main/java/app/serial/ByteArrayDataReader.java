/*
 * Reads typed values from a window of a byte array, moving one cursor forward as each primitive,
 * string, slice or tagged value is consumed. Fixed-width reads go through ByteConverter, and
 * length prefixes go through readLength so a subclass can change their encoding. readValue and
 * readKey both start with a one-byte type tag: readValue turns it into a Java object, and readKey
 * keeps the raw bytes. Nested lists, maps and sets are handed back to the codec as length-prefixed
 * slices.
 */
package app.serial;

import java.util.Date;
import java.util.UUID;

import app.codec.ByteSequence;
import convert.ByteConverter;
import app.codec.KsonIo;

class ByteArrayDataReader implements KsonReader {

	protected byte[] bytes;

	/**
	 * Index of the next unread byte; each read advances it by the number of bytes consumed.
	 */
	protected int position;

	/**
	 * Exclusive end of the window, start plus length; skipBytes, read and readFully check against
	 * it.
	 */
	private int limit;

	protected ValueCodec codec;

	public ByteArrayDataReader(final ValueCodec codec, final byte[] bytes, final int start, final int length) {
		this.codec = codec;
		this.bytes = bytes;
		this.position = start;
		// Example: start 4 and length 10 give a limit of 14, so available() is 10 before any read.
		this.limit = start + length;
	}

	/**
	 * Returns the next size bytes as a ByteSequence over the backing array and moves past them; a
	 * zero size yields the shared EMPTY sequence and leaves the cursor where it is.
	 */
	public final ByteSequence readSlice(final int size) {
		if (size == 0) {
			return ByteSequence.EMPTY;
		}
		final ByteSequence slice = new ByteSequence(bytes, position, size);
		advance(size);
		return slice;
	}

	private void advance(final int size) {
		position += size;
	}

	@Override
	public int skipBytes(final int skip) {
		// The skip is all-or-nothing: when fewer than skip bytes remain, the cursor stays put and
		// an exception is thrown.
		if (position + skip > limit) {
			throw new RuntimeException("Outside of bounds.");
		}
		advance(skip);
		return skip;
	}

	@Override
	public boolean readBoolean() {
		final boolean result = ByteConverter.getBoolean(bytes, position);
		advance(1);
		return result;
	}

	@Override
	public byte readByte() {
		final byte result = bytes[position];
		advance(1);
		return result;
	}

	@Override
	public char readChar() {
		// Reads through readShort, so the width follows whatever encoding a subclass gives to
		// shorts.
		return (char) readShort();
	}

	@Override
	public float readFloat() {
		final float result = ByteConverter.getFloat(bytes, position);
		advance(4);
		return result;
	}

	@Override
	public double readDouble() {
		final double result = ByteConverter.getDouble(bytes, position);
		advance(8);
		return result;
	}

	@Override
	public String readUTF() {
		// A string is a length prefix followed by that many bytes, decoded by
		// ByteConverter.getString.
		final int size = readLength();
		final String result = ByteConverter.getString(bytes, position, size);
		advance(size);
		return result;
	}

	private ByteSequence readLengthPrefixedSlice() {
		final int length = readLength();
		return readSlice(length);
	}

	@Override
	public int available() {
		return limit - position;
	}

	@Override
	public final Object readValue() {
		// The leading tag selects the decoding: tag 6 reads an int, tag 11 reads a long and wraps
		// it as a Date, and tag 7 consumes nothing more and returns null.
		final byte type = readByte();
		return switch (type) {
			case 0 -> {
				// The UUID is decoded from 16 bytes in place, so the cursor has to be advanced
				// separately afterwards.
				final UUID result = KsonIo.bytesToUuid(bytes, position);
				advance(16);
				yield result;
			}

			case 11 -> new Date(readLong());

			case 12 -> readBoolean();

			// A collection arrives as a length prefix plus a body; the codec decodes the body with
			// a separate reader, so this reader only steps over it.
			case 8 -> codec.decodeList(readLengthPrefixedSlice());

			case 2, 15 -> readUTF();

			case 13 -> readShort();

			case 6 -> readInt();

			case 3 -> readLong();

			case 9 -> codec.decodeMap(readLengthPrefixedSlice());

			// Tag 1 returns the raw slice itself rather than a decoded value.
			case 1 -> readLengthPrefixedSlice();

			case 4 -> readDouble();

			case 5 -> readFloat();

			case 10 -> codec.decodeSet(readLengthPrefixedSlice());

			case 14 -> new KsonHeader(readLengthPrefixedSlice());

			case 7 -> null;

			default -> throw new RuntimeException("Unknown type " + type);
		};
	}

	@Override
	public KsonKey readKey() {
		final byte type = readByte();
		// A non-negative wire size means the tag has a fixed width, and a negative one means a
		// length prefix follows the tag. Example: tag 3 gives 8 and reads 8 bytes, tag 2 gives -1
		// so the length is read first, and tag 7 gives 0 and yields an empty slice.
		int size = codec.getWireSize(type);
		if (size < 0) {
			size = readLength();
		}
		final ByteSequence data = readSlice(size);
		return new KsonKey(type, data);
	}

	@Override
	public short readShort() {
		final short result = ByteConverter.getShort(bytes, position);
		advance(2);
		return result;
	}

	@Override
	public int readInt() {
		final int result = ByteConverter.getInt(bytes, position);
		advance(4);
		return result;
	}

	@Override
	public long readLong() {
		final long result = ByteConverter.getLong(bytes, position);
		advance(8);
		return result;
	}

	/**
	 * Hook for the length-prefix format; here it is a plain int, and subclasses override it.
	 */
	public int readLength() {
		return readInt();
	}

	@Override
	public int readUnsignedShort() {
		return readShort();
	}

	@Override
	public Object readObject() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int read() {
		// Returns the byte as 0 to 255, or -1 once the window is exhausted, following the
		// InputStream convention.
		return position >= limit ? -1 : readByte() & 0xFF;
	}

	@Override
	public int read(final byte[] buf) {
		return read(buf, 0, buf.length);
	}

	@Override
	public int read(final byte[] buf, final int ofs, int len) {
		if (position >= limit) {
			return -1;
		}
		// Short reads are clamped to what remains: with position 8, limit 10 and len 5, only 2
		// bytes are copied and 2 is returned.
		if (position + len > limit) {
			len = limit - position;
		}
		System.arraycopy(bytes, position, buf, ofs, len);
		position += len;
		return len;
	}

	@Override
	public long skip(final long n) {
		// The count is narrowed to int and then goes through the bounds check in skipBytes.
		return skipBytes((int) n);
	}

	@Override
	public void close() {
	}

	@Override
	public void readFully(final byte[] b) {
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(final byte[] b, final int off, final int len) {
		// Unlike read, this refuses a partial copy and throws when the window holds fewer than len
		// bytes.
		if (position + len > limit) {
			throw new RuntimeException("Outside of bounds.");
		}
		read(b, off, len);
	}

	@Override
	public int readUnsignedByte() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String readLine() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final KsonCodec getCodec() {
		return codec;
	}
}
