// Stand-in for the graphics library's mutable rectangle (javax.baja.gx.RectGeom).
package javax.baja.gx;

public class RectGeom implements IRectGeom
{
  public RectGeom() {}
  public RectGeom(double x, double y, double width, double height) { this.x = x; this.y = y; this.width = width; this.height = height; }

  public double x() { return x; }
  public double y() { return y; }
  public double width() { return width; }
  public double height() { return height; }
  public void set(double x, double y, double width, double height) { this.x = x; this.y = y; this.width = width; this.height = height; }
  public boolean contains(double px, double py) { return px >= x && py >= y && px < x + width && py < y + height; }

  @Override public String toString() { return x + "," + y + "," + width + "," + height; }

  /** The union of a and b, written into result (which may be a or b) and returned. */
  public static RectGeom bounds(RectGeom a, RectGeom b, RectGeom result)
  {
    double x1 = Math.min(a.x, b.x), y1 = Math.min(a.y, b.y);
    double x2 = Math.max(a.x + a.width, b.x + b.width), y2 = Math.max(a.y + a.height, b.y + b.height);
    if (result == null) result = new RectGeom();
    result.x = x1; result.y = y1; result.width = x2 - x1; result.height = y2 - y1;
    return result;
  }

  public double x, y, width, height;
}
