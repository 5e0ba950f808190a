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

  /** The nested message of the name; IllegalArgumentException when there is none. */
  public FoxMessage getMessage(String name)
  {
    FoxTuple t = getOptional(name);
    if (!(t instanceof FoxMessage)) throw new IllegalArgumentException("no message " + name);
    return (FoxMessage)t;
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

  /** The string of the name; IOException when the message has none. */
  public String getString(String name) throws java.io.IOException
  {
    String s = getString(name, null);
    if (s == null) throw new java.io.IOException("missing string: " + name);
    return s;
  }

  public int getInt(String name) throws java.io.IOException { return Integer.parseInt(getString(name)); }

  public int getInt(String name, int def) { String s = getString(name, null); return s == null ? def : Integer.parseInt(s); }

  /** A time value (milliseconds) of the message. */
  public long getTime(String name) throws java.io.IOException { return Long.parseLong(getString(name)); }
  public long getLong(String name, long def) { String s = getString(name, null); return s == null ? def : Long.parseLong(s); }

  public byte[] getBlob(String name)
  {
    byte[] b = getBlob(name, null);
    if (b == null) throw new IllegalArgumentException("no blob " + name);
    return b;
  }

  /** Add the first length bytes of the data as a blob. */
  public void add(String name, byte[] data, int length) { add(name, java.util.Arrays.copyOf(data, length)); }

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

  /** Writes the message's items to the stream (the wire form the socket transport carries). */
  public static void write(java.io.DataOutput out, FoxMessage msg) throws java.io.IOException
  {
    out.writeInt(msg.tuples.size());
    for (FoxTuple t : msg.tuples)
    {
      if (t instanceof FoxString) { out.writeByte('s'); text(out, t.name); text(out, ((FoxString)t).value); }
      else if (t instanceof FoxBoolean) { out.writeByte('z'); text(out, t.name); out.writeBoolean(((FoxBoolean)t).value); }
      else if (t instanceof FoxBlob) { out.writeByte('b'); text(out, t.name); out.writeInt(((FoxBlob)t).data.length); out.write(((FoxBlob)t).data); }
      else if (t instanceof FoxObject) { out.writeByte('o'); text(out, t.name); text(out, ((FoxObject)t).document); }
      else if (t instanceof FoxMessage) { out.writeByte('m'); text(out, t.name); write(out, (FoxMessage)t); }
    }
  }

  /** Reads items that write() wrote and adds them to the message. */
  public static void read(java.io.DataInput in, FoxMessage msg) throws java.io.IOException
  {
    for (int n = in.readInt(); n > 0; n--)
    {
      int kind = in.readByte();
      String name = text(in);
      switch (kind)
      {
        case 's': msg.tuples.add(new FoxString(name, text(in))); break;
        case 'z': msg.tuples.add(new FoxBoolean(name, in.readBoolean())); break;
        case 'b': { byte[] b = new byte[in.readInt()]; in.readFully(b); msg.tuples.add(new FoxBlob(name, b)); break; }
        case 'o': msg.tuples.add(new FoxObject(name, text(in))); break;
        case 'm': { FoxMessage m = new FoxMessage(name); read(in, m); msg.tuples.add(m); break; }
        default: throw new java.io.IOException("bad fox item " + kind);
      }
    }
  }

  /** A string of any length: its UTF-8 byte count, then the bytes. */
  public static void text(java.io.DataOutput out, String s) throws java.io.IOException
  {
    byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
  }

  public static String text(java.io.DataInput in) throws java.io.IOException
  {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return new String(b, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Copies the items of the other message into this one. */
  public void addAll(FoxMessage other) { tuples.addAll(other.tuples); }

  private final List<FoxTuple> tuples = new ArrayList<>();

  /** Writes the message in its wire form to the writer. */
  public void writeValue(MessageWriter out) throws java.io.IOException { write(out, this); out.flush(); }
}
