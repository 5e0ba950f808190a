// Stand-in for the graphics library's rectangle contract (javax.baja.gx.IRectGeom).
package javax.baja.gx;

public interface IRectGeom extends IGeom
{
  default IRectGeom bounds() { return this; }
  default int getGeomCase() { return 2; }
  double x();
  double y();
  double width();
  double height();
}
