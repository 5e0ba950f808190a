// Stand-in for the framework core (javax.baja.sys): the boolean simple.
package javax.baja.sys;

public final class BBoolean extends BSimple implements BIBoolean, javax.baja.data.BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;

  public static BBoolean make(boolean v) { return v ? TRUE : FALSE; }
  public static BBoolean make(String s) { return make(Boolean.parseBoolean(s.trim())); }

  private BBoolean(boolean v) { this.v = v; }

  public boolean getBoolean() { return v; }
  public boolean isActive() { return v; }
  public String encodeToString() { return String.valueOf(v); }
  public BObject decodeFromString(String s) { return make(s); }
  public static boolean decode(String s) { return Boolean.parseBoolean(s.trim()); }

  /** The text of a boolean value for the context. */
  public static String toString(boolean v, Context cx) { return make(v).toString(cx); }

  public String toString(Context cx)
  {
    BObject t = cx == null ? null : cx.getFacet(v ? BFacets.TRUE_TEXT : BFacets.FALSE_TEXT);
    return t != null ? t.toString() : String.valueOf(v);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  private final boolean v;
}
