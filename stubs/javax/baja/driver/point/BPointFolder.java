// Stand-in for the driver framework's point folder (javax.baja.driver.point): groups proxy points
// under a point device extension.
package javax.baja.driver.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BPointFolder extends BFolder implements BIPointFolder
{
  public BPointDeviceExt getDeviceExt()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BPointDeviceExt) return (BPointDeviceExt)p;
    return null;
  }

  public javax.baja.driver.BDevice getDevice() { BPointDeviceExt e = getDeviceExt(); return e == null ? null : e.getDevice(); }
  public javax.baja.driver.BDeviceNetwork getNetwork() { BPointDeviceExt e = getDeviceExt(); return e == null ? null : e.getNetwork(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointFolder.class);
}
