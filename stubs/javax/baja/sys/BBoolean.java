// Stand-in for the framework core (javax.baja.sys): the boolean simple, an enum of false (0) and true (1).
package javax.baja.sys;

/**
 * In this stub the two shared instances are the only values: make(String) trims the text, and any
 * text other than true in any letter case gives FALSE without an error, while toString(Context)
 * uses only the context's trueText or falseText facet.
 */
public final class BBoolean extends BEnum implements BIBoolean, javax.baja.data.BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;

  public static BBoolean make(boolean v) { return v ? TRUE : FALSE; }
  public static BBoolean make(String s) { return make(Boolean.parseBoolean(s.trim())); }

  private BBoolean(boolean v) { this.v = v; }

  public boolean getBoolean() { return v; }
  public int getOrdinal() { return v ? 1 : 0; }
  public String getTag() { return String.valueOf(v); }
  public BEnumRange getRange() { return RANGE; }
  private static final BEnumRange RANGE = BEnumRange.make(new String[] { "false", "true" });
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

  /** The string form of the value. */
  public static String encode(boolean v) { return String.valueOf(v); }
}
