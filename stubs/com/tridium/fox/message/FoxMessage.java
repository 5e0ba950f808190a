// Stand-in for the framework's fox protocol (com.tridium.fox.message): a message of named items
// (bytes, flags); an item name may repeat.
package com.tridium.fox.message;

import java.util.ArrayList;
import java.util.List;

public class FoxMessage
  extends FoxTuple
{
  public FoxMessage() { this(""); }

  /** A message that is itself an item of the name, nested in another message. */
  public FoxMessage(String name) { super(name); }

  public void add(String name, String value) { tuples.add(new FoxString(name, value)); }

  public void add(String name, int value) { add(name, String.valueOf(value)); }

  public void add(String name, long value) { add(name, String.valueOf(value)); }

  public void add(String name, double value) { add(name, String.valueOf(value)); }

  public void add(FoxTuple tuple) { tuples.add(tuple); }

  /** Add the items of the message as a nested message of the name. */
  public void add(String name, FoxMessage msg)
  {
    FoxMessage m = new FoxMessage(name);
    m.tuples.addAll(msg.tuples);
    tuples.add(m);
  }

  /** Remove the items of the name. */
  public void remove(String name) { tuples.removeIf(t -> t.name.equals(name)); }

  /** The string values of the items of the name, in order. */
  public String[] listStrings(String name)
  {
    List<String> l = new ArrayList<>();
    for (FoxTuple t : tuples) if (t.name.equals(name) && t instanceof FoxString) l.add(((FoxString)t).value);
    return l.toArray(new String[0]);
  }

  /** The first item of the name; null when there is none. */
  public FoxTuple getOptional(String name)
  {
    for (FoxTuple t : tuples) if (t.name.equals(name)) return t;
    return null;
  }

  public String getString(String name, String def)
  {
    FoxTuple t = getOptional(name);
    return t instanceof FoxString ? ((FoxString)t).value : def;
  }

  public String getString(String name)
  {
    String s = getString(name, null);
    if (s == null) throw new IllegalStateException("missing string: " + name);
    return s;
  }

  public int getInt(String name) { return Integer.parseInt(getString(name)); }

  public int getInt(String name, int def) { String s = getString(name, null); return s == null ? def : Integer.parseInt(s); }

  public long getLong(String name, long def) { String s = getString(name, null); return s == null ? def : Long.parseLong(s); }

  public byte[] getBlob(String name, byte[] def)
  {
    FoxTuple t = getOptional(name);
    return t instanceof FoxBlob ? ((FoxBlob)t).data : def;
  }

  /** The message as text, for traces. */
  public void dump(java.io.OutputStream out) { new java.io.PrintStream(out, true).println(name + " " + tuples.size() + " items"); }

  public void dump() { dump(System.out); }

  public void add(String name, byte[] data) { tuples.add(new FoxBlob(name, data)); }

  public void add(String name, boolean value) { tuples.add(new FoxBoolean(name, value)); }

  /** The items of the name, in the order added. */
  public FoxTuple[] list(String name)
  {
    List<FoxTuple> list = new ArrayList<>();
    for (FoxTuple t : tuples) if (t.name.equals(name)) list.add(t);
    return list.toArray(new FoxTuple[0]);
  }

  public boolean getBoolean(String name)
  {
    FoxTuple t = getOptional(name);
    if (!(t instanceof FoxBoolean)) throw new IllegalStateException("missing boolean: " + name);
    return ((FoxBoolean)t).value;
  }

  public boolean getBoolean(String name, boolean def)
  {
    for (FoxTuple t : tuples) if (t.name.equals(name) && t instanceof FoxBoolean) return ((FoxBoolean)t).value;
    return def;
  }

  private final List<FoxTuple> tuples = new ArrayList<>();
}
