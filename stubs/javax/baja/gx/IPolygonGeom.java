// Stand-in for the graphics library's polygon contract (javax.baja.gx.IPolygonGeom): its vertices.
package javax.baja.gx;

public interface IPolygonGeom extends IGeom
{
  int size();
  double x(int i);
  double y(int i);
  default int getGeomCase() { return 4; }
}
