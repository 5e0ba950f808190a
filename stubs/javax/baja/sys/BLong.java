// Stand-in for the framework core (javax.baja.sys): the long simple.
package javax.baja.sys;

public final class BLong extends BNumber
{
  public static BLong make(long v) { return new BLong(v); }
  public static BLong make(String s) { return make(Long.parseLong(s.trim())); }
  public static final BLong DEFAULT = new BLong((long)0);
  public static final BLong MAX_VALUE = new BLong(Long.MAX_VALUE);
  private BLong(long v) { this.v = v; }

  public long getLong() { return v; }
  public double getDouble() { return v; }
  public int getInt() { return (int)v; }
  public float getFloat() { return (float)v; }

  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }
  public String toString(Context cx) { return String.valueOf(v); }

  public boolean equals(Object o) { return o instanceof BLong && ((BLong)o).v == v; }
  public int hashCode() { return Double.hashCode(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLong.class);

  private final long v;

  /** The string form of the value. */
  public static String encode(long v) { return String.valueOf(v); }
}
