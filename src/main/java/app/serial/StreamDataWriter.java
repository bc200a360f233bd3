/*
 * Writes primitives, strings and tagged keys straight to an OutputStream. Fixed-width forms come
 * from ByteConverter, and every length prefix goes through writeLength so a subclass can change
 * the prefix encoding. writeKey emits the one-byte tag, then asks the codec whether that tag needs
 * a length before its data. Several methods turn an IOException into an undeclared throw through
 * sneakyThrow.
 */
package app.serial;

import java.io.IOException;
import java.io.OutputStream;

import app.codec.ByteSequence;
import convert.ByteConverter;

class StreamDataWriter implements KsonWriter {

	private KsonCodec codec;

	protected OutputStream out;

	protected StreamDataWriter(final KsonCodec codec, final OutputStream out) {
		this.out = out;
		this.codec = codec;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void write(final byte[] v) {
		try {
			out.write(v);
		}
		catch (final IOException cause) {
			throw sneakyThrow(cause);
		}
	}

	@Override
	public void writeBoolean(final boolean value) throws IOException {
		out.write(ByteConverter.fromBoolean(value));
	}

	@Override
	public void writeByte(final int value) throws IOException {
		out.write(value);
	}

	@Override
	public void writeDouble(final double value) throws IOException {
		out.write(ByteConverter.fromDouble(value));
	}

	@Override
	public void writeFloat(final float value) throws IOException {
		out.write(ByteConverter.fromFloat(value));
	}

	@Override
	public void writeUTF(final String str) {
		// The layout is a length prefix followed by the encoded bytes, matching readUTF.
		final byte[] bytes = ByteConverter.fromString(str);
		writeLength(bytes.length);
		write(bytes);
	}

	@Override
	public final void writeKey(final KsonKey key) {
		try {
			// A null key is written as a bare tag 7, the same bytes as a key of type 7, which
			// readers decode as null.
			if (key == null) {
				out.write(7);
				return;
			}
			out.write(key.type);
			// Tag 7 counts as variable-size in the codec but carries no payload, so returning here
			// keeps a length prefix from being written.
			if (key.type == 7) {
				return;
			}
			final ByteSequence data = key.data;
			// Variable-size tags need a length so that a reader can find the end; fixed-size tags
			// are written bare because the reader knows their width from the tag. Example: a
			// 3-byte string key becomes the tag, a length of 3, and then the 3 bytes.
			if (codec.hasVariableSize(key.type)) {
				// write length and data
				if (data != null) {
					writeLength(data.length);
					write(data.array, data.offset, data.length);
				}
				else {
					// A variable-size key must carry data; a null payload is rejected rather than
					// written without a length.
					throw new IllegalArgumentException();
				}
			}
			else {
				write(data.array, data.offset, data.length);
			}
		}
		catch (final IOException cause) {
			throw sneakyThrow(cause);
		}
	}

	@Override
	public void writeInt(final int value) {
		try {
			out.write(ByteConverter.fromInt(value));
		}
		catch (final IOException cause) {
			throw sneakyThrow(cause);
		}
	}

	public void writeLength(final int value) {
		// Defaults to a plain int; CompactWriter overrides this with an unsigned varint.
		writeInt(value);
	}

	@Override
	public void writeLong(final long value) throws IOException {
		out.write(ByteConverter.fromLong(value));
	}

	public void writeTypedShort(final short value) {
		try {
			out.write(ByteConverter.fromShort(value));
		}
		catch (final IOException cause) {
			throw sneakyThrow(cause);
		}
	}

	@Override
	public void writeUnsignedShort(final short value) {
		writeTypedShort(value);
	}

	@Override
	public void writeObject(final Object obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(final int b) throws IOException {
		writeByte(b);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	@Override
	public void writeShort(final int value) {
		writeTypedShort((short) value);
	}

	@Override
	public void writeChar(final int value) {
		writeInt(value);
	}

	@Override
	public void writeBytes(final String str) {
		writeChars(str);
	}

	@Override
	public void writeChars(final String str) {
		// Each char is written as a short through writeShort, which is two bytes in this class.
		for (final char c : str.toCharArray()) {
			writeShort(c);
		}
	}

	@Override
	public final KsonCodec getCodec() {
		return codec;
	}

	@Override
	public final OutputStream getOutputStream() {
		return out;
	}

	// Rethrows a checked exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable cause) throws T {
		throw (T) cause;
	}
}
