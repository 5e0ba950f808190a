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

  /** The point folder type of this driver. */
  public abstract Type getPointFolderType();
}
