// Stand-in for the framework core (javax.baja.sys): the float simple.
package javax.baja.sys;

public final class BFloat extends BNumber
{
  public static BFloat make(float v) { return new BFloat(v); }
  public static BFloat make(String s) { return make(Float.parseFloat(s.trim())); }
  public static final BFloat DEFAULT = new BFloat((float)0);
  public static final BFloat NaN = new BFloat(Float.NaN);
  private BFloat(float v) { this.v = v; }

  public float getFloat() { return v; }
  public double getDouble() { return v; }
  public int getInt() { return (int)v; }
  public long getLong() { return (long)v; }

  public String encodeToString() throws java.io.IOException { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(Float.parseFloat(s.trim())); }
  public String toString(Context cx) { return BDouble.format(v, cx); }

  /** Equal floats, NaN equal to NaN. */
  public static boolean equals(float a, float b) { return Float.compare(a, b) == 0 || a == b; }
  public boolean equals(Object o) { return o instanceof BFloat && ((BFloat)o).v == v; }
  public int hashCode() { return Double.hashCode(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloat.class);

  private final float v;

  /** The string form of the value. */
  public static String encode(float v) { return String.valueOf(v); }
}
