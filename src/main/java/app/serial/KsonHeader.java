/*
 * Wraps header bytes and rejects them at construction unless their leading short matches the
 * current codec's kind. Equality and hashing both go through the wrapped bytes.
 */
package app.serial;

import app.codec.ByteSequence;
import convert.ByteConverter;

public class KsonHeader {
  @Override
  public int hashCode() {
    return data.hashCode();
  }

  final ByteSequence data;

  public KsonHeader(ByteSequence data) {
    this.data = data;
    // The version is read at the sequence's own offset, so the data must be non-null here. A
    // mismatch stops construction with a RuntimeException.
    short version = ByteConverter.getShort(data.array, data.offset);
    if (CodecProvider.getCodec().getKind() != version)
      throw new RuntimeException("Wrong version KSON");
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof KsonHeader) {
      KsonHeader key = (KsonHeader)obj;
      if (data == null)
        return (key.data == null);
      else return data.equals(key.data);
    }
    return false;
  }
}
