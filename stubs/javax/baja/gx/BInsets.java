// Stand-in for the graphics library's insets value (javax.baja.gx.BInsets): top, right, bottom, left.
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BInsets extends BSimple
{
  public static final BInsets NULL = new BInsets(0, 0, 0, 0);
  public static final BInsets DEFAULT = NULL;

  public static BInsets make(double top, double right, double bottom, double left) { return new BInsets(top, right, bottom, left); }
  public static BInsets make(double all) { return new BInsets(all, all, all, all); }
  public static BInsets make(double tb, double rl) { return new BInsets(tb, rl, tb, rl); }
  public static BInsets make() { return NULL; }
  public static BInsets make(String s)
  {
    String[] p = s.trim().split("\\s*,\\s*|\\s+");
    double[] d = new double[p.length];
    for (int i = 0; i < p.length; ++i) d[i] = Double.parseDouble(p[i]);
    if (d.length == 1) return make(d[0]);
    if (d.length == 2) return make(d[0], d[1]);
    return make(d[0], d[1], d[2], d[3]);
  }

  private BInsets(double t, double r, double b, double l) { top = t; right = r; bottom = b; left = l; }

  public double top() { return top; }
  public double right() { return right; }
  public double bottom() { return bottom; }
  public double left() { return left; }

  @Override public String encodeToString() { return fmt(top) + " " + fmt(right) + " " + fmt(bottom) + " " + fmt(left); }
  @Override public BObject decodeFromString(String s) { return make(s); }
  private static String fmt(double d) { return d == (long)d ? String.valueOf((long)d) : String.valueOf(d); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInsets.class);

  public final double top, right, bottom, left;
}
