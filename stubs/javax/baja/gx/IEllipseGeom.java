// Stand-in for the graphics library's ellipse contract (javax.baja.gx.IEllipseGeom): its bounds.
package javax.baja.gx;

public interface IEllipseGeom extends IGeom
{
  double x();
  double y();
  double width();
  double height();
  default int getGeomCase() { return 3; }
}
