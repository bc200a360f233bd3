/*
 * Extends ObjectOutput with key and unsigned-short writes and stream and codec access; writeUTF is
 * redeclared without a checked IOException.
 */
package app.serial;


import java.io.ObjectOutput;
import java.io.OutputStream;

public interface KsonWriter extends ObjectOutput{

  OutputStream getOutputStream();

  void writeKey(KsonKey key);

  @Override
  void writeUTF(String str);

  void writeUnsignedShort(short value);

  KsonCodec getCodec();
}
