package app.serial;

import app.codec.ByteSequence;
import java.io.ByteArrayOutputStream;
import app.codec.KsonIo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class KsonScalarCodec extends ValueCodec {

  @Override
  public final int getWireSize(final byte vt_) {
    if (!isScalarType(vt_))
      throw new IllegalArgumentException("Bad scalar type " + vt_);

    switch (vt_) {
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
  public final int getFixedSize(final byte vt_) {
    if (vt_ < -1 || vt_ > 15)
      throw new IllegalArgumentException("Bad scalar type " + vt_);

    switch (vt_) {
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
  public final long decodeLong(ByteSequence seq_) {
    return KsonIo.readVarLong(seq_.array, seq_.offset);
  }

  @Override
  public final int decodeInt(final ByteSequence seq_) {
    return KsonIo.readVarInt(seq_.array, seq_.offset);
  }

  @Override
  public final short decodeShort(final ByteSequence seq_) {
    return (short)KsonIo.readVarInt(seq_.array, seq_.offset);
  }


  @Override
  public final byte[] encodeInt(int i_) {
    ByteArrayOutputStream aw = new ByteArrayOutputStream(5);
    try {
      KsonIo.writeVarInt(i_, new DataOutputStream(aw));
      return aw.toByteArray();
    }
    catch(Throwable t) {
      throw t;
    }
  }

  @Override
  public final byte[] encodeLong(long i_) {
    ByteArrayOutputStream aw = new ByteArrayOutputStream(9);
    try {
      KsonIo.writeVarLong(i_, new DataOutputStream(aw));
      return aw.toByteArray();
    }
    catch(Throwable t) {
      throw t;
    }
  }

  @Override
  public final byte[] encodeShort(short i_) {
    ByteArrayOutputStream aw = new ByteArrayOutputStream(3);
    try {
      KsonIo.writeVarInt(i_, new DataOutputStream(aw));
      return aw.toByteArray();
    }
    catch(Throwable t) {
      throw t;
    }
  }

  @Override
  protected final void writeLongTo(final long src_, final KsonWriter ow_) throws IOException {
    ow_.write(3);
    KsonIo.writeVarLong(src_, ow_.getOutputStream());
  }
  @Override
  protected final void writeIntTo(final int src_, final KsonWriter ow_) throws IOException{
    ow_.write(6);
    KsonIo.writeVarInt(src_, ow_.getOutputStream());
  }

  @Override
  protected final void writeShortTo(short sh_, final KsonWriter ow_) throws IOException{
    ow_.write(13);
    KsonIo.writeVarInt(sh_, ow_.getOutputStream());
  }

  @Override
  public final short getKind() {
    return 2;
  }

  @Override
  public final KsonReader createReader(final byte[] src_, final int pos_, final int count__) {
    return new CompactReader(this, src_, pos_, count__);
  }

  @Override
  public final KsonWriter createWriter(final OutputStream os_) {
    return new CompactWriter(os_);
  }

}
