package app.serial;

import app.codec.ByteSequence;
import convert.ByteConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KsonHeader {
  private static final Logger kLOGG = LoggerFactory.getLogger(KsonHeader.class);

  @Override
  public int hashCode() {
    return data.hashCode();
  }

  final ByteSequence data;

  public KsonHeader(ByteSequence buf_) {
    data = buf_;
    short ver_ = ByteConverter.getShort(buf_.array, buf_.offset);
    if (CodecProvider.getCodec().getKind() != ver_)
      throw new RuntimeException("Wrong version KSON");
  }

  @Override
  public boolean equals(Object obj_) {
    if (obj_ instanceof KsonHeader) {
      KsonHeader key = (KsonHeader)obj_;
      if (data == null)
        return (key.data == null);
      else return data.equals(key.data);
    }
    return false;
  }
}
