/*
 * Variant of the array reader that decodes shorts, ints, longs and lengths as variable-length
 * integers through KsonIo; all other reads keep the fixed widths of the base class. Each integer
 * read decodes the value at the cursor, then measures the varint's byte length at that same cursor
 * and skips it. Both KsonIo calls must therefore run before the cursor moves.
 */
package app.serial;

import app.codec.ByteSequence;
import app.codec.KsonIo;

final class CompactReader extends ByteArrayDataReader {

	public CompactReader(final CompactCodec codec, final byte[] bytes, final int start, final int length) {
		super(codec, bytes, start, length);
	}

	@Override
	public final KsonKey readKey() {
		final byte type = readByte();
		int size = codec.getWireSize(type);
		if (size < 0) {

			// When the codec gives no fixed size for these integer-based tags, the size is the
			// varint's byte length, measured in place without consuming it, so the key's data
			// holds the encoded varint. Other variable-size tags carry a length prefix.
			switch (type) {
				case 13:
				case 6:
				case 11:
				case 3:
					size = KsonIo.varIntLength(bytes, position);
					break;
				default:
					size = readLength();
					break;
			}
		}
		final ByteSequence data = readSlice(size);
		return new KsonKey(type, data);
	}

	@Override
	public final short readShort() {
		final short result = (short) KsonIo.readVarInt(bytes, position);
		// skip goes through skipBytes, so stepping past the varint is bounds-checked against the
		// window.
		skip(KsonIo.varIntLength(bytes, position));
		return result;
	}

	@Override
	public final int readInt() {
		final int result = KsonIo.readVarInt(bytes, position);
		skip(KsonIo.varIntLength(bytes, position));
		return result;
	}

	@Override
	public final long readLong() {
		final long result = KsonIo.readVarLong(bytes, position);
		skip(KsonIo.varIntLength(bytes, position));
		return result;
	}

	@Override
	public final int readLength() {
		final int result = KsonIo.readUnsignedVarInt(bytes, position);
		skip(KsonIo.varIntLength(bytes, position));
		return result;
	}

	@Override
	public final int readUnsignedShort() {
		// Unsigned shorts, including collection counts, are read as unsigned varints to match
		// CompactWriter.
		return readLength();
	}

}
