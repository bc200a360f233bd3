package app.serial;


import java.io.ObjectOutput;
import java.io.OutputStream;

public interface KsonWriter extends ObjectOutput{

  OutputStream getOutputStream();

  void writeKey(KsonKey key_);

  @Override
  void writeUTF(String obj_);

  void writeShortValue(short id_);

  KsonCodec getNodes();
}
