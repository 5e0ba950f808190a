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

  /** A linear or radial gradient: its color stops. */
  public interface Gradient extends Paint { Stop[] getStops(); }
  /** Paints by inverting what is under it. */
  public static final class Inverse implements Paint {}

  /** A color stop of a gradient, at a percent of its length. */
  public static final class Stop
  {
    Stop(double offset, BColor color) { this.offset = offset; this.color = color; }
    public final double offset;
    public final BColor color;
    public double getOffset() { return offset; }
    public BColor getColor() { return color; }
  }

  public static Stop stop(double offset, BColor color) { return new Stop(offset, color); }

  /** A linear gradient along an angle in degrees (0 left to right), stops at percents. */
  public static final class LinearGradient implements Gradient
  {
    LinearGradient(double angle, Stop[] stops) { this.angle = angle; this.stops = stops; }
    public double getAngle() { return angle; }
    public Stop[] getStops() { return stops.clone(); }
    private final double angle;
    private final Stop[] stops;
  }

  /** A radial gradient; center, focal point and radius in percent of the painted box. */
  public static final class RadialGradient implements Gradient
  {
    RadialGradient(Point center, Point focal, double radius, Stop[] stops) { this.center = center; this.focal = focal; this.radius = radius; this.stops = stops; }
    public Point getCenter() { return center; }
    public Point getFocal() { return focal; }
    public double getRadius() { return radius; }
    public Stop[] getStops() { return stops.clone(); }
    private final Point center, focal;
    private final double radius;
    private final Stop[] stops;
  }

  /** An image; tile 0 none, 1 textured, 2 horizontal, 3 vertical; halign 0 center, 3 left, 4 right; valign 0 center, 1 top, 2 bottom. */
  public static final class Image implements Paint
  {
    Image(BImage image, int tile, int halign, int valign) { this.image = image; this.tile = tile; this.halign = halign; this.valign = valign; }
    public BImage getImage() { return image; }
    public int getTile() { return tile; }
    public int getHalign() { return halign; }
    public int getValign() { return valign; }
    private final BImage image;
    private final int tile, halign, valign;
  }

  public static BBrush makeLinearGradient(double angle, Stop... stops) { return new BBrush(stops.length == 0 ? BColor.NULL : stops[0].color, new LinearGradient(angle, stops.clone())); }
  public static BBrush makeRadialGradient(Point center, Point focal, double radius, Stop... stops) { return new BBrush(stops.length == 0 ? BColor.NULL : stops[0].color, new RadialGradient(center, focal, radius, stops.clone())); }
  public static BBrush makeImage(BImage image, int tile, int halign, int valign) { return new BBrush(BColor.NULL, new Image(image, tile, halign, valign)); }
  /** An image brush of the image, tiled (the default layout). */
  public static BBrush makeImage(BImage image) { return makeImage(image, 0, 0, 0); }

  /** A linear gradient; the stand-in keeps its first color (nothing is painted). */
  /** A linear gradient of the stops (the cycle method is not drawn) at the angle. */
  public static BBrush makeLinearGradient(Stop[] stops, int cycleMethod, double angle) { return makeLinearGradient(angle, stops); }
  /** A radial gradient of the stops (the cycle method is not drawn) about the center to the radius, from the focal point. */
  public static BBrush makeRadialGradient(Stop[] stops, int cycleMethod, Point center, double radius, Point focal) { return makeRadialGradient(center, focal, radius, stops); }
  public static BBrush makeLinearGradient(Stop[] stops) { return stops.length == 0 ? NULL : makeSolid(stops[0].color); }

  public static final BBrush NULL = new BBrush(BColor.NULL);
  public static final BBrush DEFAULT = NULL;

  public static BBrush makeSolid(BColor c) { return c == null || c.isNull() ? NULL : new BBrush(c); }
  public static BBrush make(BColor c) { return makeSolid(c); }
  public static BBrush make(String s) { return makeSolid(BColor.make(s)); }

  private BBrush(BColor c) { this(c, null); }
  private BBrush(BColor c, Paint p) { this.color = c; this.paint = p; }

  public boolean isNull() { return paint == null && color.isNull(); }
  public Paint getPaint() { return paint != null ? paint : new Solid(color); }
  public BColor getColor() { return color; }

  @Override public String encodeToString() { return color.encodeToString(); }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrush.class);

  private final BColor color;
  private final Paint paint;
}
