// Stand-in for the chart module's axis bound (javax.baja.chart.binding.BAxisBound): the fixed end of
// a value axis, or automatic (fitted to the data). String form "auto" or the number.
package javax.baja.chart.binding;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAxisBound
  extends BSimple
{
  public static final BAxisBound DEFAULT = new BAxisBound(Double.NaN);

  public static BAxisBound make(double value) { return Double.isNaN(value) ? DEFAULT : new BAxisBound(value); }

  private BAxisBound(double value) { this.value = value; }

  public boolean isAuto() { return Double.isNaN(value); }
  public javax.baja.sys.BDouble getValue() { return javax.baja.sys.BDouble.make(value); }

  public boolean equals(Object o) { return o instanceof BAxisBound && Double.compare(value, ((BAxisBound)o).value) == 0; }
  public int hashCode() { return Double.hashCode(value); }

  public String encodeToString() { return isAuto() ? "auto" : String.valueOf(value); }
  public BObject decodeFromString(String s) throws IOException
  {
    if (s.trim().equals("auto")) return DEFAULT;
    try { return make(Double.parseDouble(s.trim())); }
    catch (NumberFormatException e) { throw new IOException("Invalid axis bound: " + s); }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisBound.class);

  private final double value;
}
