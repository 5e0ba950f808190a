// Stand-in for the framework's status (javax.baja.status): status bits with optional facets. Encoded
// as "ok" or the set flag names joined by ',' (e.g. "fault,stale"), facets after them as "{...}".
package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStatus extends BSimple implements BIStatus
{
  public static final int DISABLED      = 0x0001;
  public static final int FAULT         = 0x0002;
  public static final int DOWN          = 0x0004;
  public static final int ALARM         = 0x0008;
  public static final int STALE         = 0x0010;
  public static final int OVERRIDDEN    = 0x0020;
  public static final int NULL          = 0x0040;
  public static final int UNACKED_ALARM = 0x0080;

  private static final String[] NAMES = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm" };

  public static final BStatus ok = new BStatus(0, BFacets.NULL);

  /** The colours that show a status. */
  public static final javax.baja.gx.BColor alarmBg = javax.baja.gx.BColor.make(255, 0, 0);
  public static final javax.baja.gx.BColor alarmFg = javax.baja.gx.BColor.make(255, 255, 255);
  public static final javax.baja.gx.BColor faultBg = javax.baja.gx.BColor.make(255, 165, 0);
  public static final javax.baja.gx.BColor faultFg = javax.baja.gx.BColor.make(0, 0, 0);
  public static final javax.baja.gx.BColor downBg = javax.baja.gx.BColor.make(255, 255, 0);
  public static final javax.baja.gx.BColor downFg = javax.baja.gx.BColor.make(0, 0, 0);
  public static final javax.baja.gx.BColor disabledBg = javax.baja.gx.BColor.make(211, 211, 211);
  public static final javax.baja.gx.BColor disabledFg = javax.baja.gx.BColor.make(128, 128, 128);
  public static final javax.baja.gx.BColor staleBg = javax.baja.gx.BColor.make(255, 255, 204);
  public static final javax.baja.gx.BColor staleFg = javax.baja.gx.BColor.make(128, 128, 0);
  public static final javax.baja.gx.BColor overriddenBg = javax.baja.gx.BColor.make(204, 153, 255);
  public static final javax.baja.gx.BColor overriddenFg = javax.baja.gx.BColor.make(0, 0, 0);
  public static final BStatus disabled = new BStatus(DISABLED, BFacets.NULL);
  public static final BStatus fault = new BStatus(FAULT, BFacets.NULL);
  public static final BStatus down = new BStatus(DOWN, BFacets.NULL);
  public static final BStatus alarm = new BStatus(ALARM, BFacets.NULL);
  public static final BStatus stale = new BStatus(STALE, BFacets.NULL);
  public static final BStatus overridden = new BStatus(OVERRIDDEN, BFacets.NULL);
  public static final BStatus nullStatus = new BStatus(NULL, BFacets.NULL);
  public static final BStatus unackedAlarm = new BStatus(UNACKED_ALARM, BFacets.NULL);
  public static final BStatus DEFAULT = ok;

  /** The bit of the status flag with the tag (such as "fault"); -1 for none. */
  public int tagToOrdinal(String tag)
  {
    for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(tag)) return 1 << i;
    return -1;
  }

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits, BFacets.NULL); }
  public static BStatus make(int bits, BFacets facets) { return new BStatus(bits, facets == null ? BFacets.NULL : facets); }
  public static BStatus make(BStatus s, String key, BValue value) { return make(s.bits, BFacets.make(s.facets, key, value)); }
  public static BStatus make(BStatus s, String key, boolean value) { return make(s, key, BBoolean.make(value)); }
  public static BStatus make(BStatus s, BFacets facets) { return make(s.bits, BFacets.make(s.facets, facets)); }

  private static BStatus bit(BStatus s, int bit, boolean on) { return make(on ? s.bits | bit : s.bits & ~bit, s.facets); }
  public static BStatus make(BStatus s, int bits, boolean on) { return bit(s, bits, on); }
  public static BStatus makeDisabled(BStatus s, boolean on) { return bit(s, DISABLED, on); }
  public static BStatus makeFault(BStatus s, boolean on) { return bit(s, FAULT, on); }
  public static BStatus makeDown(BStatus s, boolean on) { return bit(s, DOWN, on); }
  public static BStatus makeAlarm(BStatus s, boolean on) { return bit(s, ALARM, on); }
  public static BStatus makeStale(BStatus s, boolean on) { return bit(s, STALE, on); }
  public static BStatus makeOverridden(BStatus s, boolean on) { return bit(s, OVERRIDDEN, on); }
  public static BStatus makeNull(BStatus s, boolean on) { return bit(s, NULL, on); }
  public static BStatus makeUnackedAlarm(BStatus s, boolean on) { return bit(s, UNACKED_ALARM, on); }

  private BStatus(int bits, BFacets facets) { this.bits = bits; this.facets = facets; }

  public int getBits() { return bits; }
  public BFacets getFacets() { return facets; }
  public BObject get(String key) { return facets.get(key); }
  public int geti(String key, int def)
  {
    BObject v = facets.get(key);
    if (v instanceof javax.baja.sys.BEnum) return ((javax.baja.sys.BEnum)v).getOrdinal();
    return v instanceof BNumber ? ((BNumber)v).getInt() : def;
  }
  public boolean getb(String key, boolean def) { BObject v = facets.get(key); return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def; }

  public boolean isOk() { return bits == 0; }

  /** As below, for a color given as any simple (gx:Color looked up by type). */
  public javax.baja.sys.BSimple getBackgroundColor(javax.baja.sys.BSimple def)
  {
    javax.baja.gx.BColor c = getBackgroundColor((javax.baja.gx.BColor)null);
    return c != null ? c : def;
  }

  /** The background color that marks the status (the most severe bit wins), else def. */
  public javax.baja.gx.BColor getBackgroundColor(javax.baja.gx.BColor def)
  {
    if (isDisabled()) return javax.baja.gx.BColor.make(0xd0, 0xd0, 0xd0);
    if (isFault()) return javax.baja.gx.BColor.make(0xff, 0xa5, 0x00);
    if (isDown()) return javax.baja.gx.BColor.make(0xff, 0xff, 0x00);
    if (isAlarm() || isUnackedAlarm()) return javax.baja.gx.BColor.make(0xff, 0x00, 0x00);
    if (isOverridden()) return javax.baja.gx.BColor.make(0xff, 0x00, 0xff);
    if (isStale()) return javax.baja.gx.BColor.make(0xd2, 0xb4, 0x8c);
    return def;
  }
  /** The text color that goes with getBackgroundColor: black on a status color, else def. */
  public javax.baja.gx.BColor getForegroundColor(javax.baja.gx.BColor def)
  {
    return getBackgroundColor((javax.baja.gx.BColor)null) != null ? javax.baja.gx.BColor.black : def;
  }
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE | NULL)) == 0; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isAlarm() { return (bits & ALARM) != 0; }
  public boolean isStale() { return (bits & STALE) != 0; }
  public boolean isOverridden() { return (bits & OVERRIDDEN) != 0; }
  public boolean isNull() { return (bits & NULL) != 0; }
  public boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }

  public String flagsToString(Context cx)
  {
    if (bits == 0) return "ok";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < NAMES.length; i++) if ((bits & (1 << i)) != 0) sb.append(sb.length() == 0 ? "" : ",").append(NAMES[i]);
    return sb.toString();
  }

  public String encodeToString()
  {
    if (facets.isNull()) return flagsToString(null);
    try { return flagsToString(null) + "{" + facets.encodeToString() + "}"; }
    catch (java.io.IOException e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    s = s.trim();
    BFacets f = BFacets.NULL;
    int brace = s.indexOf('{');
    if (brace >= 0)
    {
      f = (BFacets)BFacets.NULL.decodeFromString(s.substring(brace + 1, s.lastIndexOf('}')));
      s = s.substring(0, brace);
    }
    int b = 0;
    for (String n : s.split(","))
    {
      n = n.trim();
      if (n.isEmpty() || n.equals("ok")) continue;
      int i = java.util.Arrays.asList(NAMES).indexOf(n);
      if (i < 0) throw new java.io.IOException("bad status flag: " + n);
      b |= 1 << i;
    }
    return make(b, f);
  }

  public String toString(Context cx) { return encodeToString(); }

  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits && ((BStatus)o).facets.equals(facets); }
  public int hashCode() { return bits; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private final int bits;
  private final BFacets facets;
  /** A status is its own status. */
  public BStatus getStatus() { return this; }
}
