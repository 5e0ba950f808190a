// Stand-in for the framework's fox protocol (com.tridium.fox.message): a message of named items
// (bytes, flags); an item name may repeat.
package com.tridium.fox.message;

import java.util.ArrayList;
import java.util.List;

public class FoxMessage
{
  public void add(String name, byte[] data) { tuples.add(new FoxBlob(name, data)); }

  public void add(String name, boolean value) { tuples.add(new Flag(name, value)); }

  /** The items of the name, in the order added. */
  public FoxTuple[] list(String name)
  {
    List<FoxTuple> list = new ArrayList<>();
    for (FoxTuple t : tuples) if (t.name.equals(name)) list.add(t);
    return list.toArray(new FoxTuple[0]);
  }

  public boolean getBoolean(String name, boolean def)
  {
    for (FoxTuple t : tuples) if (t.name.equals(name) && t instanceof Flag) return ((Flag)t).value;
    return def;
  }

  private static final class Flag extends FoxTuple
  {
    Flag(String name, boolean value) { super(name); this.value = value; }
    final boolean value;
  }

  private final List<FoxTuple> tuples = new ArrayList<>();
}
