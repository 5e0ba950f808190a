// Stand-in for the framework's fox protocol (com.tridium.fox.message): a message item holding a string.
package com.tridium.fox.message;

public class FoxString
  extends FoxTuple
{
  public FoxString(String name, String value)
  {
    super(name);
    this.value = value;
  }

  public final String value;
}
