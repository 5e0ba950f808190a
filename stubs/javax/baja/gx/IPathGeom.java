// Stand-in for the graphics library's path contract (javax.baja.gx.IPathGeom): a list of vector
// segments in the path-data sense (move, line, curves, arcs; absolute or relative).
package javax.baja.gx;

public interface IPathGeom extends IGeom
{
  int size();
  Segment segment(int i);
  default int getGeomCase() { return 5; }

  /** One segment; relative ones are offsets from the last point. */
  abstract class Segment
  {
    Segment(boolean relative) { this.relative = relative; }
    public boolean isRelative() { return relative; }
    /** The path-data letter of the segment, lower case when relative. */
    public char getCommand()
    {
      char c;
      switch (getClass().getSimpleName())
      {
        case "MoveTo": c = 'M'; break;
        case "LineTo": c = 'L'; break;
        case "HLineTo": c = 'H'; break;
        case "VLineTo": c = 'V'; break;
        case "QuadTo": c = 'Q'; break;
        case "SmoothQuadTo": c = 'T'; break;
        case "CurveTo": c = 'C'; break;
        case "SmoothCurveTo": c = 'S'; break;
        case "ArcTo": c = 'A'; break;
        default: c = 'Z';
      }
      return relative ? Character.toLowerCase(c) : c;
    }
    private final boolean relative;
  }

  class ClosePath extends Segment
  {
    public ClosePath() { super(false); }
  }

  /** A segment that ends at a point. */
  abstract class To extends Segment
  {
    To(boolean rel, double x, double y) { super(rel); this.x = x; this.y = y; }
    public double getX() { return x; }
    public double getY() { return y; }
    private final double x, y;
  }

  class MoveTo extends To
  {
    public MoveTo(boolean rel, double x, double y) { super(rel, x, y); }
  }

  class LineTo extends To
  {
    public LineTo(boolean rel, double x, double y) { super(rel, x, y); }
  }

  class HLineTo extends Segment
  {
    public HLineTo(boolean rel, double x) { super(rel); this.x = x; }
    public double getX() { return x; }
    private final double x;
  }

  class VLineTo extends Segment
  {
    public VLineTo(boolean rel, double y) { super(rel); this.y = y; }
    public double getY() { return y; }
    private final double y;
  }

  class SmoothQuadTo extends To
  {
    public SmoothQuadTo(boolean rel, double x, double y) { super(rel, x, y); }
  }

  class QuadTo extends To
  {
    public QuadTo(boolean rel, double x1, double y1, double x, double y) { super(rel, x, y); this.x1 = x1; this.y1 = y1; }
    public double getX1() { return x1; }
    public double getY1() { return y1; }
    private final double x1, y1;
  }

  class SmoothCurveTo extends To
  {
    public SmoothCurveTo(boolean rel, double x2, double y2, double x, double y) { super(rel, x, y); this.x2 = x2; this.y2 = y2; }
    public double getX2() { return x2; }
    public double getY2() { return y2; }
    private final double x2, y2;
  }

  class CurveTo extends To
  {
    public CurveTo(boolean rel, double x1, double y1, double x2, double y2, double x, double y)
    { super(rel, x, y); this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; }
    public double getX1() { return x1; }
    public double getY1() { return y1; }
    public double getX2() { return x2; }
    public double getY2() { return y2; }
    private final double x1, y1, x2, y2;
  }

  class ArcTo extends To
  {
    public ArcTo(boolean rel, double rx, double ry, double rotation, boolean largeArc, boolean sweep, double x, double y)
    { super(rel, x, y); this.rx = rx; this.ry = ry; this.rotation = rotation; this.largeArc = largeArc; this.sweep = sweep; }
    public double getRadiusX() { return rx; }
    public double getRadiusY() { return ry; }
    public double getXAxisRotation() { return rotation; }
    public boolean getLargeArcFlag() { return largeArc; }
    public boolean getSweepFlag() { return sweep; }
    private final double rx, ry, rotation;
    private final boolean largeArc, sweep;
  }
}
