// Stand-in for the graphics library's mutable insets (javax.baja.gx.Insets): top, left, bottom, right.
package javax.baja.gx;

public class Insets
{
  public Insets() {}
  public Insets(double top, double left, double bottom, double right) { set(top, left, bottom, right); }
  public void set(double top, double left, double bottom, double right) { this.top = top; this.left = left; this.bottom = bottom; this.right = right; }
  public double top, left, bottom, right;
}
