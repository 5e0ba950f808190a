// Stand-in for the framework core (javax.baja.sys): the int simple.
package javax.baja.sys;

public final class BInteger extends BNumber implements Comparable<BInteger>
{
  public static BInteger make(int v) { return new BInteger(v); }
  public static BInteger make(String s) { return make(Integer.parseInt(s.trim())); }
  public static final BInteger DEFAULT = new BInteger(0);
  public static final BInteger MAX_VALUE = new BInteger(Integer.MAX_VALUE);
  public static final BInteger MAX = MAX_VALUE;
  public static final BInteger MIN_VALUE = new BInteger(Integer.MIN_VALUE);
  private BInteger(int v) { this.v = v; }

  public int getInteger() { return v; }
  public double getDouble() { return v; }
  public int getInt() { return v; }
  public long getLong() { return (long)v; }
  public float getFloat() { return (float)v; }

  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }
  public String toString(Context cx) { return String.valueOf(v); }

  public boolean equals(Object o) { return o instanceof BInteger && ((BInteger)o).v == v; }
  public int hashCode() { return Double.hashCode(v); }
  /** Ordered by value (maps and sets keyed by count sort on it). */
  public int compareTo(BInteger o) { return Integer.compare(v, o.v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int v;

  /** The string form of the value. */
  public static String encode(int v) { return String.valueOf(v); }
}
