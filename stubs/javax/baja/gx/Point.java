// Stand-in for the graphics library's point (javax.baja.gx.Point).
package javax.baja.gx;

public class Point
{
  public Point() {}
  public Point(double x, double y) { this.x = x; this.y = y; }
  public double x() { return x; }
  public double y() { return y; }
  public void translate(double dx, double dy) { x += dx; y += dy; }
  public void set(double x, double y) { this.x = x; this.y = y; }
  public double x, y;
}
