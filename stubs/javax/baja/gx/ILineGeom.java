// Stand-in for the graphics library's line contract (javax.baja.gx.ILineGeom).
package javax.baja.gx;

public interface ILineGeom extends IGeom
{
  double x1();
  double y1();
  double x2();
  double y2();
  default int getGeomCase() { return 1; }
}
