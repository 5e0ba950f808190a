// Stand-in for the graphics library's size value (javax.baja.gx.BSize).
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSize extends BSimple
{
  public static final BSize DEFAULT = new BSize(0, 0);

  public static BSize make(double w, double h) { return new BSize(w, h); }
  public static BSize make(String s)
  {
    String[] p = s.trim().split("\\s*,\\s*");
    return make(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
  }

  private BSize(double w, double h) { this.width = w; this.height = h; }
  public double width() { return width; }
  public double height() { return height; }

  @Override public String encodeToString() { return width + "," + height; }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSize.class);

  public final double width, height;
}
