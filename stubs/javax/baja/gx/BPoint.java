// Stand-in for the graphics library's point value (javax.baja.gx.BPoint): x and y, string form "x,y".
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPoint extends BSimple
{
  public static final BPoint DEFAULT = new BPoint(0, 0);

  public static BPoint make(double x, double y) { return new BPoint(x, y); }

  private BPoint(double x, double y) { this.x = x; this.y = y; }

  public double x() { return x; }
  public double y() { return y; }

  public boolean equals(Object o) { return o instanceof BPoint && ((BPoint)o).x == x && ((BPoint)o).y == y; }
  public int hashCode() { return Double.hashCode(x) * 31 + Double.hashCode(y); }
  public String encodeToString() { return x + "," + y; }
  public BObject decodeFromString(String s)
  {
    String[] p = s.split(",");
    return make(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPoint.class);

  private final double x, y;
}
