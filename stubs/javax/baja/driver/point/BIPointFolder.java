// Stand-in for the driver framework's point folder interface (javax.baja.driver.point): a point
// device extension or a point folder, which holds proxy points and knows its device extension.
package javax.baja.driver.point;

public interface BIPointFolder
{
  /** The point device extension this folder is in (itself for the extension). */
  BPointDeviceExt getDeviceExt();

  /** The device the folder's points belong to. */
  default javax.baja.driver.BDevice getDevice() { BPointDeviceExt e = getDeviceExt(); return e == null ? null : e.getDevice(); }

  /** The type of the proxy extensions of its points: its device extension's. */
  default javax.baja.sys.Type getProxyExtType() { BPointDeviceExt e = getDeviceExt(); return e == null ? null : e.getProxyExtType(); }
}
