// Stand-in for the framework core (javax.baja.util): an immutable set of enum ordinals, encoded
// as the ordinals separated by commas.
package javax.baja.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEnumSet
  extends BSimple
{
  public static BEnumSet make(int... ordinals)
  {
    return new BEnumSet(Arrays.stream(ordinals).distinct().sorted().toArray());
  }

  private BEnumSet(int[] ordinals) { this.ordinals = ordinals; }

  public boolean contains(int ordinal) { return Arrays.binarySearch(ordinals, ordinal) >= 0; }

  public int[] getOrdinals() { return ordinals.clone(); }

  public boolean isEmpty() { return ordinals.length == 0; }

  @Override
  public String encodeToString()
  {
    return Arrays.stream(ordinals).mapToObj(Integer::toString).collect(Collectors.joining(","));
  }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    s = s.trim();
    if (s.isEmpty()) return DEFAULT;
    try { return make(Arrays.stream(s.split(",")).mapToInt(x -> Integer.parseInt(x.trim())).toArray()); }
    catch (NumberFormatException e) { throw new java.io.IOException("bad enum set: " + s); }
  }

  @Override
  public Type getType() { return TYPE; }

  public static final BEnumSet DEFAULT = new BEnumSet(new int[0]);
  public static final Type TYPE = Sys.loadType(BEnumSet.class);

  private final int[] ordinals;
}
