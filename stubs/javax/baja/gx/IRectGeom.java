// Stand-in for the graphics library's rectangle contract (javax.baja.gx.IRectGeom).
package javax.baja.gx;

public interface IRectGeom
{
  double x();
  double y();
  double width();
  double height();
}
