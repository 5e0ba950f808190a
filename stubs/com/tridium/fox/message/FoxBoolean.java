// Stand-in for the framework's fox protocol (com.tridium.fox.message): a message item holding a flag.
package com.tridium.fox.message;

public class FoxBoolean
  extends FoxTuple
{
  public FoxBoolean(String name, boolean value)
  {
    super(name);
    this.value = value;
  }

  public final boolean value;
}
