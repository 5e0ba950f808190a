// Stand-in for the graphics library's polygon (javax.baja.gx.PolygonGeom): vertices, settable, with
// a point-in-polygon test.
package javax.baja.gx;

public class PolygonGeom implements IPolygonGeom
{
  public PolygonGeom() { this(new double[0], new double[0], 0); }
  public PolygonGeom(double[] x, double[] y, int n) { set(x, y, n); }

  public void set(double[] x, double[] y, int n) { this.xs = java.util.Arrays.copyOf(x, n); this.ys = java.util.Arrays.copyOf(y, n); }

  public int size() { return xs.length; }
  public double x(int i) { return xs[i]; }
  public double y(int i) { return ys[i]; }
  public double[] x() { return xs.clone(); }
  public double[] y() { return ys.clone(); }

  /** Whether the point is inside (even-odd rule). */
  public boolean contains(double px, double py)
  {
    boolean in = false;
    for (int i = 0, j = xs.length - 1; i < xs.length; j = i++)
      if ((ys[i] > py) != (ys[j] > py) && px < (xs[j] - xs[i]) * (py - ys[i]) / (ys[j] - ys[i]) + xs[i]) in = !in;
    return in;
  }

  public IRectGeom bounds()
  {
    if (xs.length == 0) return new RectGeom(0, 0, 0, 0);
    double x1 = xs[0], y1 = ys[0], x2 = xs[0], y2 = ys[0];
    for (int i = 1; i < xs.length; i++) { x1 = Math.min(x1, xs[i]); x2 = Math.max(x2, xs[i]); y1 = Math.min(y1, ys[i]); y2 = Math.max(y2, ys[i]); }
    return new RectGeom(x1, y1, x2 - x1, y2 - y1);
  }

  private double[] xs, ys;
}
