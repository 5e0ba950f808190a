// Stand-in for the UI toolkit's layout value (javax.baja.ui.BLayout): where a widget sits in a
// canvas pane: x, y, width and height, each with a unit (0 absolute pixels, 1 percent of the pane,
// and for width and height 2 the widget's preferred size).  Text form "x,y,width,height", a
// percentage written "50%", a preferred size "pref"; "fill" fills the pane.
package javax.baja.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLayout extends BSimple
{
  public static final int ABS = 0, PERCENT = 1, PREF = 2;

  public static final BLayout FILL = new BLayout(0, ABS, 0, ABS, 100, PERCENT, 100, PERCENT);
  public static final BLayout DEFAULT = FILL;

  public static BLayout make(double x, int xUnit, double y, int yUnit, double w, int wUnit, double h, int hUnit)
  {
    return new BLayout(x, xUnit, y, yUnit, w, wUnit, h, hUnit);
  }

  public static BLayout makeAbs(double x, double y, double w, double h) { return make(x, ABS, y, ABS, w, ABS, h, ABS); }

  public static BLayout make(String s)
  {
    s = s.trim();
    if (s.equals("fill")) return FILL;
    String[] p = s.split(",");
    if (p.length != 4) throw new IllegalArgumentException("Invalid layout: " + s);
    double[] v = new double[4];
    int[] u = new int[4];
    for (int i = 0; i < 4; i++)
    {
      String t = p[i].trim();
      if (t.equals("pref")) { u[i] = PREF; continue; }
      if (t.endsWith("%")) { u[i] = PERCENT; t = t.substring(0, t.length() - 1); }
      v[i] = Double.parseDouble(t);
    }
    return make(v[0], u[0], v[1], u[1], v[2], u[2], v[3], u[3]);
  }

  private BLayout(double x, int xu, double y, int yu, double w, int wu, double h, int hu)
  {
    this.x = x; this.xu = xu; this.y = y; this.yu = yu; this.w = w; this.wu = wu; this.h = h; this.hu = hu;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return w; }
  public double getHeight() { return h; }
  public int getXUnit() { return xu; }
  public int getYUnit() { return yu; }
  public int getWidthUnit() { return wu; }
  public int getHeightUnit() { return hu; }

  /** Lay the widget out in a pane of the size: its bounds from this layout. */
  public void layout(BWidget widget, double paneWidth, double paneHeight)
  {
    double px = xu == PERCENT ? paneWidth * x / 100 : x;
    double py = yu == PERCENT ? paneHeight * y / 100 : y;
    javax.baja.gx.Size pref = wu == PREF || hu == PREF ? widget.getPreferredSize() : null;
    double pw = wu == PERCENT ? paneWidth * w / 100 : wu == PREF ? pref.width : w;
    double ph = hu == PERCENT ? paneHeight * h / 100 : hu == PREF ? pref.height : h;
    widget.setBounds(px, py, pw, ph);
  }

  @Override public String encodeToString()
  {
    if (this == FILL) return "fill";
    return part(x, xu) + "," + part(y, yu) + "," + part(w, wu) + "," + part(h, hu);
  }

  private static String part(double v, int unit)
  {
    if (unit == PREF) return "pref";
    String s = v == (long)v ? String.valueOf((long)v) : String.valueOf(v);
    return unit == PERCENT ? s + "%" : s;
  }

  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLayout.class);

  private final double x, y, w, h;
  private final int xu, yu, wu, hu;
}
