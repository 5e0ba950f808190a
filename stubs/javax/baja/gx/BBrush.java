// Stand-in for the graphics library's brush (javax.baja.gx.BBrush): a paint kept as its text
// form (a solid color here); nothing is drawn with it.
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBrush extends BSimple
{
  /** What a brush paints with. */
  public interface Paint {}

  public static final class Solid implements Paint
  {
    Solid(BColor c) { this.color = c; }
    public BColor getColor() { return color; }
    private final BColor color;
  }

  /** A color stop of a gradient, at a percent of its length. */
  public static final class Stop
  {
    Stop(double offset, BColor color) { this.offset = offset; this.color = color; }
    public final double offset;
    public final BColor color;
  }

  public static Stop stop(double offset, BColor color) { return new Stop(offset, color); }

  /** A linear gradient; the stand-in keeps its first color (nothing is painted). */
  public static BBrush makeLinearGradient(Stop[] stops) { return stops.length == 0 ? NULL : makeSolid(stops[0].color); }

  public static final BBrush NULL = new BBrush(BColor.NULL);
  public static final BBrush DEFAULT = NULL;

  public static BBrush makeSolid(BColor c) { return c == null || c.isNull() ? NULL : new BBrush(c); }
  public static BBrush make(BColor c) { return makeSolid(c); }
  public static BBrush make(String s) { return makeSolid(BColor.make(s)); }

  private BBrush(BColor c) { this.color = c; }

  public boolean isNull() { return color.isNull(); }
  public Paint getPaint() { return new Solid(color); }
  public BColor getColor() { return color; }

  @Override public String encodeToString() { return color.encodeToString(); }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrush.class);

  private final BColor color;
}
