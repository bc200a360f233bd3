package app.serial;

import api.ElementNode;

import java.io.ObjectInput;

public interface KsonReader extends ObjectInput{

  KsonKey readKey();

  Object readValue();

  public ElementNode readNode();

  @Override
  int readUnsignedShort();

  @Override
  String readUTF();
}
