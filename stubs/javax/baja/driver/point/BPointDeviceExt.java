// Stand-in for the driver framework's point device extension (javax.baja.driver.point): the device's
// "points" part, which holds its proxy points and point folders.
package javax.baja.driver.point;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPointDeviceExt extends BDeviceExt implements BIPointFolder
{
  public BPointDeviceExt getDeviceExt() { return this; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);

  /** The proxy extension type of this driver's points. */
  public abstract Type getProxyExtType();

  /** The control points under this extension (in its point folders too). */
  public javax.baja.control.BControlPoint[] getPoints()
  {
    java.util.List<javax.baja.control.BControlPoint> list = new java.util.ArrayList<>();
    points(this, list);
    return list.toArray(new javax.baja.control.BControlPoint[0]);
  }
  private static void points(javax.baja.sys.BComponent c, java.util.List<javax.baja.control.BControlPoint> list)
  {
    for (javax.baja.sys.BComponent k : c.getChildComponents())
    {
      if (k instanceof javax.baja.control.BControlPoint) list.add((javax.baja.control.BControlPoint)k);
      else points(k, list);
    }
  }

  /** The point folder type of this driver. */
  public abstract Type getPointFolderType();
}
