// Stand-in for the graphics library's rectangle value (javax.baja.gx.BRectGeom).
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BRectGeom extends BSimple implements IRectGeom
{
  public static final BRectGeom DEFAULT = new BRectGeom(0, 0, 0, 0);

  public static BRectGeom make(double x, double y, double w, double h) { return new BRectGeom(x, y, w, h); }
  public static BRectGeom make(String s)
  {
    String[] p = s.trim().split("\\s*,\\s*");
    return make(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
  }

  private BRectGeom(double x, double y, double w, double h) { this.x = x; this.y = y; this.width = w; this.height = h; }

  public double x() { return x; }
  public double y() { return y; }
  public double width() { return width; }
  public double height() { return height; }

  @Override public String encodeToString() { return x + "," + y + "," + width + "," + height; }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRectGeom.class);

  public final double x, y, width, height;
}
