// Stand-in for the graphics library's size (javax.baja.gx.Size).
package javax.baja.gx;

public class Size
{
  public Size() {}
  public Size(double width, double height) { this.width = width; this.height = height; }
  public double width() { return width; }
  public double height() { return height; }
  public void set(double width, double height) { this.width = width; this.height = height; }
  public double width, height;
}
