// Stand-in for the framework's fox protocol (com.tridium.fox.message): a message item holding bytes.
package com.tridium.fox.message;

public class FoxBlob
  extends FoxTuple
{
  public FoxBlob(String name, byte[] data)
  {
    super(name);
    this.data = data;
  }

  public final byte[] data;
}
