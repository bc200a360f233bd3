/*
 * Pairs a one-byte type tag with a byte sequence as a key. Equality checks both the tag and the
 * bytes, while hashing and ordering use only the bytes, so two keys that differ only in type
 * compare as 0.
 */
package app.serial;

import app.codec.ByteSequence;

public final class KsonKey implements Comparable{

  final byte type;
  final ByteSequence data;

  public KsonKey(final byte type, final ByteSequence data) {
    super();
    this.type = type;
    this.data = data;
  }

  public KsonKey(final byte type, final byte[] bytes) {
    super();
    this.type = type;
    this.data = (bytes == null) ? null : new ByteSequence(bytes);
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof KsonKey) {
      KsonKey key = (KsonKey)obj;
      return (type == key.type) && data.equals(key.data);
    }
    return false;
  }

  @Override
  public final int hashCode(){
    return data.hashCode();
  }

  @Override
  public final int compareTo(Object obj){
    // Any argument that is not a KsonKey fails this cast with a ClassCastException.
    KsonKey key = (KsonKey)obj;
    return data.compareTo(key.data);
  }
}
