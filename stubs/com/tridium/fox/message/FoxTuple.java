// Stand-in for the framework's fox protocol (com.tridium.fox.message): one named item of a fox
// message.
package com.tridium.fox.message;

public abstract class FoxTuple
{
  protected FoxTuple(String name) { this.name = name; }

  public final String name;
}
