// Stand-in for the framework core (javax.baja.sys): the double simple.
package javax.baja.sys;

public final class BDouble extends BNumber
{
  public static BDouble make(double v) { return new BDouble(v); }
  /** Equal doubles, NaN being equal to NaN. */
  public static boolean equals(double a, double b) { return Double.compare(a, b) == 0 || a == b; }
  public static BDouble make(String s) { return make(Double.parseDouble(s.trim())); }
  public static final BDouble DEFAULT = new BDouble((double)0);
  public static final BDouble NaN = new BDouble(Double.NaN);
  public static final BDouble POSITIVE_INFINITY = new BDouble(Double.POSITIVE_INFINITY);
  public static final BDouble NEGATIVE_INFINITY = new BDouble(Double.NEGATIVE_INFINITY);

  /** The value with the facets precision (default: as Java prints it, whole numbers without decimals). */
  static String format(double v, Context cx)
  {
    // Only the precision facet is read here. The framework also applies the units, unit
    // conversion, separator and sign facets when it formats a number; this stub ignores them. So
    // 12.5 with a units facet but no precision shows as 12.5, with no unit symbol.
    BObject p = cx == null ? null : cx.getFacet(BFacets.PRECISION);
    if (p instanceof BNumber && !Double.isNaN(v) && !Double.isInfinite(v))
      return String.format(java.util.Locale.ROOT, "%." + ((BNumber)p).getInt() + "f", v);
    if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) return String.valueOf((long)v);
    return String.valueOf(v);
  }
  private BDouble(double v) { this.v = v; }

  public double getDouble() { return v; }
  public int getInt() { return (int)v; }
  public long getLong() { return (long)v; }
  public float getFloat() { return (float)v; }

  public static String encode(double d) { return String.valueOf(d); }
  public static double decode(String s) { return Double.parseDouble(s.trim()); }

  /**
   * String.valueOf writes NaN and the infinities as NaN, Infinity and -Infinity, whereas the
   * framework encodes them as nan, +inf and -inf. decodeFromString here parses only the Java
   * forms.
   */
  public String encodeToString() throws java.io.IOException { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(Double.parseDouble(s.trim())); }
  public String toString(Context cx) { return format(v, cx); }
  public static String toString(double v, Context cx) { return format(v, cx); }

  public boolean equals(Object o) { return o instanceof BDouble && ((BDouble)o).v == v || (Double.isNaN(v) && Double.isNaN(((BDouble)o).v)); }
  public int hashCode() { return Double.hashCode(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private final double v;
}
