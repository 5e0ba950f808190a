// Stand-in for the framework's categories (javax.baja.category): the set of security categories an
// object is in: a bit per category index (index 1 is the first category; bit 0 is unused). Text
// form: the hex of the bits, "*" for the wildcard (every category).
package javax.baja.category;

import java.math.BigInteger;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCategoryMask extends BSimple
{
  public static final BCategoryMask NULL = new BCategoryMask(BigInteger.ZERO, false);
  public static final BCategoryMask DEFAULT = NULL;
  /** The mask of every category. */
  public static final BCategoryMask WILDCARD = new BCategoryMask(BigInteger.ZERO, true);

  public static BCategoryMask make(long bits) { return make(BigInteger.valueOf(bits)); }
  /** The mask of the category indices. */
  public static BCategoryMask make(int[] indices)
  {
    BigInteger b = BigInteger.ZERO;
    for (int i : indices) b = b.setBit(i);
    return make(b);
  }
  public static BCategoryMask make(String s) { return s.equals("*") ? WILDCARD : make(s.isEmpty() ? BigInteger.ZERO : new BigInteger(s, 16)); }
  private static BCategoryMask make(BigInteger bits) { return bits.signum() == 0 ? NULL : new BCategoryMask(bits, false); }

  public static BCategoryMask or(BCategoryMask a, BCategoryMask b)
  {
    if (a.wildcard || b.wildcard) return WILDCARD;
    return make(a.bits.or(b.bits));
  }
  public static BCategoryMask and(BCategoryMask a, BCategoryMask b)
  {
    if (a.wildcard) return b;
    if (b.wildcard) return a;
    return make(a.bits.and(b.bits));
  }

  private BCategoryMask(BigInteger bits, boolean wildcard) { this.bits = bits; this.wildcard = wildcard; }

  public boolean isNull() { return !wildcard && bits.signum() == 0; }
  public boolean isWildcard() { return wildcard; }
  /** One past the highest category index in the mask. */
  public int size() { return bits.bitLength(); }
  /** Whether the category of the index is in the mask. */
  public boolean get(int index) { return wildcard || bits.testBit(index); }

  public String encodeToString() { return wildcard ? "*" : bits.toString(16); }
  public BObject decodeFromString(String s) { return make(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryMask.class);

  private final BigInteger bits;
  private final boolean wildcard;
}
