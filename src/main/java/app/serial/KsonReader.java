/*
 * Extends ObjectInput with KSON key and value reads and codec access, and redeclares UTF and
 * unsigned-short reads without a checked IOException.
 */
package app.serial;


import java.io.ObjectInput;

public interface KsonReader extends ObjectInput{

  KsonKey readKey();

  Object readValue();

  public KsonCodec getCodec();

  @Override
  int readUnsignedShort();

  @Override
  String readUTF();
}
