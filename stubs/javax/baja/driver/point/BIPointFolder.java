// Stand-in for the driver framework's point folder interface (javax.baja.driver.point): a point
// device extension or a point folder, which holds proxy points and knows its device extension.
package javax.baja.driver.point;

public interface BIPointFolder
{
  /** The point device extension this folder is in (itself for the extension). */
  BPointDeviceExt getDeviceExt();
}
