// Stand-in for the UI toolkit's layout dimension value (javax.baja.ui.BLayoutDimension): one size
// with its unit (0 absolute pixels, 1 percent of the pane, 2 the widget's preferred size), as a
// BLayout's width or height.  Text form "120", "50%" or "pref".
package javax.baja.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLayoutDimension extends BSimple
{
  public static final BLayoutDimension DEFAULT = new BLayoutDimension(0, BLayout.PREF);

  public static BLayoutDimension make(double value, int unit) { return new BLayoutDimension(value, unit); }

  public static BLayoutDimension make(String s)
  {
    s = s.trim();
    if (s.equals("pref")) return DEFAULT;
    if (s.endsWith("%")) return make(Double.parseDouble(s.substring(0, s.length() - 1)), BLayout.PERCENT);
    return make(Double.parseDouble(s), BLayout.ABS);
  }

  private BLayoutDimension(double value, int unit) { this.value = value; this.unit = unit; }

  public double getValue() { return value; }
  public int getUnit() { return unit; }

  @Override public boolean equals(Object o)
  {
    return o instanceof BLayoutDimension && ((BLayoutDimension)o).value == value && ((BLayoutDimension)o).unit == unit;
  }
  @Override public int hashCode() { return Double.hashCode(value) * 31 + unit; }

  @Override public String encodeToString()
  {
    if (unit == BLayout.PREF) return "pref";
    String s = value == (long)value ? String.valueOf((long)value) : String.valueOf(value);
    return unit == BLayout.PERCENT ? s + "%" : s;
  }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLayoutDimension.class);

  private final double value;
  private final int unit;
}
