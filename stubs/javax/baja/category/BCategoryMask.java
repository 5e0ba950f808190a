// Stand-in for the framework's categories (javax.baja.category): the set of security categories an
// object is in, as a bit mask (the stand-in station has no categories, so masks stay NULL).
package javax.baja.category;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCategoryMask extends BSimple
{
  public static final BCategoryMask NULL = new BCategoryMask(0);
  public static final BCategoryMask DEFAULT = NULL;

  public static BCategoryMask make(long bits) { return bits == 0 ? NULL : new BCategoryMask(bits); }
  public static BCategoryMask or(BCategoryMask a, BCategoryMask b) { return make(a.bits | b.bits); }

  private BCategoryMask(long bits) { this.bits = bits; }

  public boolean isNull() { return bits == 0; }
  public String encodeToString() { return Long.toHexString(bits); }
  public BObject decodeFromString(String s) { return make(s.isEmpty() ? 0 : Long.parseLong(s, 16)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryMask.class);

  private final long bits;
}
