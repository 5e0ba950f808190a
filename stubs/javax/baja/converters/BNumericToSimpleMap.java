// Stand-in for the framework's value converters (javax.baja.converters.BNumericToSimpleMap): a map
// of numeric ranges [minimum, maximum] to simple values (such as images or colours), with a default.
// Its string form: the default, then each range, ";" between them, each value "typeSpec:encoded"
// (URL-encoded), e.g. "-;0.0,10.0=baja:String:low".
package javax.baja.converters;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNumericToSimpleMap
  extends BSimple
{
  public static BNumericToSimpleMap make(double[] minimums, double[] maximums, BSimple[] values, BSimple def)
  {
    return new BNumericToSimpleMap(minimums.clone(), maximums.clone(), values.clone(), def);
  }

  public static final BNumericToSimpleMap DEFAULT = new BNumericToSimpleMap(new double[0], new double[0], new BSimple[0], null);

  private BNumericToSimpleMap(double[] mins, double[] maxs, BSimple[] values, BSimple def)
  {
    this.mins = mins;
    this.maxs = maxs;
    this.values = values;
    this.def = def;
  }

  public int size() { return values.length; }
  public boolean isNull() { return values.length == 0; }
  public double[] getMinimums() { return mins.clone(); }
  public double[] getMaximums() { return maxs.clone(); }
  public BSimple[] getValues() { return values.clone(); }
  /** The value for numbers in no range; null when there is none. */
  public BSimple getDefault() { return def; }

  /** The value of the first range that holds the number, else the default. */
  public BSimple get(double v)
  {
    for (int i = 0; i < values.length; i++) if (v >= mins[i] && v <= maxs[i]) return values[i];
    return def;
  }

  /** The type of the values (the default's when there are none). */
  public Type getValueType() { return values.length > 0 ? values[0].getType() : def != null ? def.getType() : BSimple.TYPE; }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder(BEnumToSimpleMap.value(def));
    for (int i = 0; i < values.length; i++) s.append(';').append(mins[i]).append(',').append(maxs[i]).append('=').append(BEnumToSimpleMap.value(values[i]));
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    if (s.isEmpty()) return DEFAULT;
    String[] parts = s.split(";");
    int n = parts.length - 1;
    double[] mins = new double[n], maxs = new double[n];
    BSimple[] vals = new BSimple[n];
    for (int i = 0; i < n; i++)
    {
      String p = parts[i + 1];
      int eq = p.indexOf('='), comma = p.indexOf(',');
      mins[i] = Double.parseDouble(p.substring(0, comma));
      maxs[i] = Double.parseDouble(p.substring(comma + 1, eq));
      vals[i] = BEnumToSimpleMap.value(p.substring(eq + 1));
    }
    return new BNumericToSimpleMap(mins, maxs, vals, BEnumToSimpleMap.value(parts[0]));
  }

  public boolean equals(Object o) { return o instanceof BNumericToSimpleMap && encodeToString().equals(((BNumericToSimpleMap)o).encodeToString()); }
  public int hashCode() { return encodeToString().hashCode(); }

  private final double[] mins, maxs;
  private final BSimple[] values;
  private final BSimple def;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericToSimpleMap.class);
}
