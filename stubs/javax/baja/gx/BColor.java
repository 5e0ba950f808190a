// Stand-in for the graphics library's color (javax.baja.gx.BColor): ARGB kept as "#aarrggbb" text.
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BColor extends BSimple
{
  public static BColor make(int r, int g, int b) { return new BColor(0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff), false); }
  public static BColor make(int r, int g, int b, int a) { return new BColor((a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff), false); }
  public static BColor make(int argb) { return new BColor(argb, false); }
  public static BColor make(int rgb, boolean hasAlpha) { return new BColor(hasAlpha ? rgb : 0xff000000 | rgb, false); }
  public static BColor make(String s)
  {
    s = s.trim();
    if (s.isEmpty() || s.equals("null")) return NULL;
    if (s.startsWith("#")) s = s.substring(1);
    else if (!s.matches("[0-9a-fA-F]+"))
    {
      // a colour name ("whiteSmoke", "maroon"): the CSS colour of that name
      javafx.scene.paint.Color c = javafx.scene.paint.Color.web(s);
      return make((int)Math.round(c.getRed() * 255), (int)Math.round(c.getGreen() * 255), (int)Math.round(c.getBlue() * 255), (int)Math.round(c.getOpacity() * 255));
    }
    long v = Long.parseLong(s, 16);
    return new BColor(s.length() <= 6 ? (int)(0xff000000L | v) : (int)v, false);
  }

  /** The colour as an HTML colour ("#rrggbb"). */
  public String toHtmlString() { return String.format("#%06x", argb & 0xffffff); }
  /** The CSS form with the alpha: rgba(r,g,b,a). */
  public String toHtmlStringWithAlpha() { return "rgba(" + getRed() + "," + getGreen() + "," + getBlue() + "," + (getAlpha() / 255.0) + ")"; }

  public static final BColor NULL = new BColor(0, true);

  /** The named colours. */
  public static BColor[] getConstants()
  {
    java.util.List<BColor> list = new java.util.ArrayList<>();
    for (java.lang.reflect.Field f : BColor.class.getFields())
      try { if (f.getType() == BColor.class && f.get(null) != NULL) list.add((BColor)f.get(null)); }
      catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    return list.toArray(new BColor[0]);
  }
  public static final BColor black = make(0, 0, 0);
  public static final BColor lightGrey = make(211, 211, 211);
  public static final BColor lightYellow = make(255, 255, 224);
  public static final BColor tomato = make(255, 99, 71);
  public static final BColor white = make(255, 255, 255);
  public static final BColor transparent = make(0, 0, 0, 0);
  public static final BColor lightGray = make(211, 211, 211);
  public static final BColor purple = make(128, 0, 128);
  public static final BColor midnightBlue = make(25, 25, 112);
  public static final BColor darkGreen = make(0, 100, 0);
  public static final BColor darkOrange = make(255, 140, 0);
  public static final BColor darkGoldenrod = make(184, 134, 11);
  public static final BColor indigo = make(75, 0, 130);
  public static final BColor cadetBlue = make(95, 158, 160);
  public static final BColor grey = make(128, 128, 128);
  public static final BColor peru = make(205, 133, 63);
  public static final BColor darkKhaki = make(189, 183, 107);
  public static final BColor firebrick = make(178, 34, 34);
  public static final BColor hotPink = make(255, 105, 180);
  public static final BColor slateBlue = make(106, 90, 205);
  public static final BColor red = make(255, 0, 0);
  public static final BColor green = make(0, 128, 0);
  public static final BColor blue = make(0, 0, 255);
  public static final BColor gray = make(128, 128, 128);
  public static final BColor yellow = make(255, 255, 0);
  public static final BColor lightGreen = make(144, 238, 144);
  public static final BColor magenta = make(255, 0, 255);
  public static final BColor orange = make(255, 165, 0);
  public static final BColor cyan = make(0, 255, 255);
  public static final BColor olive = make(128, 128, 0);
  public static final BColor brown = make(165, 42, 42);
  public static final BColor indianRed = make(205, 92, 92);
  public static final BColor salmon = make(250, 128, 114);
  public static final BColor DEFAULT = black;

  private BColor(int argb, boolean isNull) { this.argb = argb; this.isNull = isNull; }

  public boolean isNull() { return isNull; }
  public int getRed() { return argb >> 16 & 0xff; }
  public int getGreen() { return argb >> 8 & 0xff; }
  public int getBlue() { return argb & 0xff; }
  public int getAlpha() { return argb >>> 24; }
  public int getArgb() { return argb; }
  public int getRgb() { return argb & 0xffffff; }
  public BBrush toBrush() { return BBrush.makeSolid(this); }

  @Override public String encodeToString() { return isNull ? "null" : String.format("#%08x", argb); }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColor.class);

  private final int argb;
  private final boolean isNull;
}
