/*
 * Encodes ints, shorts, longs and length prefixes as variable-length integers through KsonIo,
 * mirroring CompactReader; all other writes keep the fixed-width forms of StreamDataWriter. It
 * binds itself to the shared codec from CodecProvider.
 */
package app.serial;

import java.io.OutputStream;

import app.codec.KsonIo;

final class CompactWriter extends StreamDataWriter {

	public CompactWriter(final OutputStream out) {
		super(CodecProvider.getCodec(), out);
	}

	@Override
	public final void writeInt(final int value) {
		KsonIo.writeVarInt(value, out);
	}

	@Override
	public final void writeLength(final int value) {
		KsonIo.writeUnsignedVarInt(value, out);
	}

	@Override
	public final void writeLong(final long value) {
		KsonIo.writeVarLong(value, out);
	}

	@Override
	public final void writeTypedShort(final short value) {
		// Typed shorts use the signed varint form, while unsigned shorts go through writeLength as
		// unsigned varints.
		KsonIo.writeVarInt(value, out);
	}

	@Override
	public final void writeUnsignedShort(final short value) {
		writeLength(value);
	}
}
