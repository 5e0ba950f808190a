// Stand-in for the framework's units (javax.baja.units): the dimension of a unit, as the exponents of
// the seven SI base units (m, kg, sec, A, K, mol, cd). The stand-in's unit database names its
// dimensions; each name maps to its exponents here.
package javax.baja.units;

import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDimension extends BSimple
{
  public static final BDimension NULL = new BDimension(new int[7]);
  public static final BDimension DEFAULT = NULL;

  public static BDimension make(int m, int kg, int sec, int a, int k, int mol, int cd)
  {
    return new BDimension(new int[] { m, kg, sec, a, k, mol, cd });
  }

  /** The dimension of a name of the unit database ("time", "power"...); none for an unknown name. */
  static BDimension of(String name)
  {
    int[] e = NAMED.get(name);
    return e == null ? NULL : new BDimension(e);
  }

  private BDimension(int[] e) { this.e = e; }

  public int getMeter() { return e[0]; }
  public int getKilogram() { return e[1]; }
  public int getSecond() { return e[2]; }
  public int getAmpere() { return e[3]; }
  public int getKelvin() { return e[4]; }
  public int getMole() { return e[5]; }
  public int getCandela() { return e[6]; }

  /** The name of the unit database for these exponents, else "(m^a)(kg^b)..." */
  String name()
  {
    for (Map.Entry<String, int[]> n : NAMED.entrySet()) if (java.util.Arrays.equals(n.getValue(), e)) return n.getKey();
    return encodeToString();
  }

  public String encodeToString()
  {
    String[] sym = { "m", "kg", "sec", "A", "K", "mol", "cd" };
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 7; i++) if (e[i] != 0) b.append('(').append(sym[i]).append(e[i] == 1 ? "" : "^" + e[i]).append(')');
    return b.toString();
  }

  public BObject decodeFromString(String s)
  {
    String[] sym = { "m", "kg", "sec", "A", "K", "mol", "cd" };
    int[] x = new int[7];
    for (String part : s.replace(")", "").split("\\("))
    {
      if (part.isEmpty()) continue;
      String[] p = part.split("\\^");
      x[java.util.Arrays.asList(sym).indexOf(p[0])] = p.length > 1 ? Integer.parseInt(p[1]) : 1;
    }
    return new BDimension(x);
  }

  public boolean equals(Object o) { return o instanceof BDimension && java.util.Arrays.equals(((BDimension)o).e, e); }
  public int hashCode() { return java.util.Arrays.hashCode(e); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDimension.class);

  private static final Map<String, int[]> NAMED = Map.of(
    "", new int[7],
    "temperature", new int[] { 0, 0, 0, 0, 1, 0, 0 },
    "time", new int[] { 0, 0, 1, 0, 0, 0, 0 },
    "current", new int[] { 0, 0, 0, 1, 0, 0, 0 },
    "energy", new int[] { 2, 1, -2, 0, 0, 0, 0 },
    "power", new int[] { 2, 1, -3, 0, 0, 0, 0 },
    "pressure", new int[] { -1, 1, -2, 0, 0, 0, 0 },
    "specific energy", new int[] { 2, 0, -2, 0, 0, 0, 0 },
    "voltage", new int[] { 2, 1, -3, -1, 0, 0, 0 });

  private final int[] e;
}
