// Stand-in for the graphics library's geometry contract (javax.baja.gx.IGeom): a shape that says
// which case it is (1 line, 2 rect, 3 ellipse, 4 polygon, 5 path) so a back end picks its peer.
package javax.baja.gx;

public interface IGeom
{
  int getGeomCase();
  /** The bounding rectangle of the shape. */
  default IRectGeom bounds() { throw new UnsupportedOperationException("bounds of " + getClass().getName()); }
  /** Whether the shape's bounds meet the rectangle; the stand-in renderer clips nothing. */
  default boolean intersects(double x, double y, double w, double h) { return true; }
  /** The part of this shape inside the other, as the rectangle both bounds share. */
  default IGeom intersection(IGeom other)
  {
    IRectGeom a = bounds(), b = other.bounds();
    double x1 = Math.max(a.x(), b.x()), y1 = Math.max(a.y(), b.y());
    double x2 = Math.min(a.x() + a.width(), b.x() + b.width()), y2 = Math.min(a.y() + a.height(), b.y() + b.height());
    return new RectGeom(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
  }
}
