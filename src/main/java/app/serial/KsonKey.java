package app.serial;

import app.codec.ByteSequence;

public final class KsonKey implements Comparable{

  final byte type;
  final ByteSequence data;

  public KsonKey(final byte type_, final ByteSequence buf_) {
    super();
    this.type = type_;
    this.data = buf_;
  }

  public KsonKey(final byte type_, final byte[] bs_) {
    super();
    this.type = type_;
    this.data = (bs_ == null) ? null : new ByteSequence(bs_);
  }

  @Override
  public final boolean equals(Object obj_) {
    if (obj_ instanceof KsonKey) {
      KsonKey key = (KsonKey)obj_;
      return (type == key.type) && data.equals(key.data);
    }
    return false;
  }

  @Override
  public final int hashCode(){
    return data.hashCode();
  }

  @Override
  public final int compareTo(Object obj_){
    KsonKey key = (KsonKey)obj_;
    return data.compareTo(key.data);
  }
}
