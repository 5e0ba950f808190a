// Stand-in for the framework core (javax.baja.sys): an immutable value with a string encoding.
package javax.baja.sys;

import java.io.IOException;

public abstract class BSimple extends BValue implements javax.baja.io.BIEncodable
{
  public static final Type TYPE = Sys.loadType(BSimple.class);

  public abstract String encodeToString() throws IOException;
  public abstract BObject decodeFromString(String s) throws IOException;

  /** Binary form: the string encoding as UTF. */
  /** The shared instance equal to this one (a simple is immutable, so itself will do). */
  public BSimple intern() { return this; }

  public void encode(java.io.DataOutput out) throws IOException { out.writeUTF(encodeToString()); }
  public BObject decode(java.io.DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String toString(Context cx)
  {
    try { return encodeToString(); }
    catch (IOException e) { return super.toString(cx); }
  }

  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    try { return encodeToString().equals(((BSimple)o).encodeToString()); }
    catch (IOException e) { return false; }
  }

  public int hashCode()
  {
    try { return encodeToString().hashCode(); }
    catch (IOException e) { return 0; }
  }
}
