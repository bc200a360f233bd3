/*
 * Encodes and decodes int, long and short values with KsonIo's var-int and var-long routines, and
 * reports sizes for type bytes. The encode methods return standalone byte arrays. The writeXTo
 * methods first put a type byte on the writer, then the encoded value on its output stream. The
 * decode methods read from a ByteSequence's array, starting at its offset. createReader hands this
 * codec to the CompactReader it builds.
 */
package app.serial;

import app.codec.ByteSequence;
import java.io.ByteArrayOutputStream;
import app.codec.KsonIo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class CompactCodec extends ValueCodec {

  @Override
  public final int getWireSize(final byte type) {
    // A type that fails isScalarType is rejected before the switch; a scalar type with no case
    // here reports -1.
    if (!isScalarType(type))
      throw new IllegalArgumentException("Bad scalar type " + type);

    switch (type) {
      case 5 :
        return 4;
      case 4 :
        return 8;
      case 0:
        return 16;
      case 12:
        return 1;
      case 7:
        return 0;
      default:
        return -1;
    }
  }

  @Override
  public final int getFixedSize(final byte type) {
    // Only type bytes from -1 to 15 pass; in that range a type with no case reports -1. Tags 3, 6
    // and 13, which writeLongTo, writeIntTo and writeShortTo write, get 9, 5 and 3, the same
    // numbers used as starting buffer sizes in encodeLong, encodeInt and encodeShort.
    if (type < -1 || type > 15)
      throw new IllegalArgumentException("Bad scalar type " + type);

    switch (type) {
      case 5 :
        return 4;
      case 4 :
        return 8;
      case 6 :
        return 5;
      case 3:
      case 11:
        return 9;
      case 0:
        return 16;
      case 12:
        return 1;
      case 13:
        return 3;
      default:
        return -1;
    }
  }

  @Override
  public final long decodeLong(ByteSequence data) {
    return KsonIo.readVarLong(data.array, data.offset);
  }

  @Override
  public final int decodeInt(final ByteSequence data) {
    return KsonIo.readVarInt(data.array, data.offset);
  }

  @Override
  public final short decodeShort(final ByteSequence data) {
    // The int that is read is narrowed by a cast that keeps its low 16 bits, so a stored 70000
    // comes back as 4464.
    return (short)KsonIo.readVarInt(data.array, data.offset);
  }


  @Override
  public final byte[] encodeInt(int value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(5);
    KsonIo.writeVarInt(value, new DataOutputStream(out));
    return out.toByteArray();
  }

  @Override
  public final byte[] encodeLong(long value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(9);
    KsonIo.writeVarLong(value, new DataOutputStream(out));
    return out.toByteArray();
  }

  @Override
  public final byte[] encodeShort(short value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(3);
    KsonIo.writeVarInt(value, new DataOutputStream(out));
    return out.toByteArray();
  }

  @Override
  protected final void writeLongTo(final long value, final KsonWriter out) throws IOException {
    out.write(3);
    KsonIo.writeVarLong(value, out.getOutputStream());
  }
  @Override
  protected final void writeIntTo(final int value, final KsonWriter out) throws IOException{
    out.write(6);
    KsonIo.writeVarInt(value, out.getOutputStream());
  }

  @Override
  protected final void writeShortTo(short value, final KsonWriter out) throws IOException{
    out.write(13);
    KsonIo.writeVarInt(value, out.getOutputStream());
  }

  @Override
  public final short getKind() {
    return 2;
  }

  @Override
  public final KsonReader createReader(final byte[] bytes, final int offset, final int length) {
    return new CompactReader(this, bytes, offset, length);
  }

  @Override
  public final KsonWriter createWriter(final OutputStream out) {
    return new CompactWriter(out);
  }

}
