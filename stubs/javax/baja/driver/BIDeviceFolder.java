// Stand-in for the driver framework's device folder interface (javax.baja.driver): a network or a
// device folder, which holds devices and knows its network.
package javax.baja.driver;

public interface BIDeviceFolder
{
  /** The network this folder is in (the network itself for a network). */
  BDeviceNetwork getNetwork();

  javax.baja.sys.Type getType();

  /** The type of the devices the folder holds: its network's device type. */
  default javax.baja.sys.Type getDeviceType() { BDeviceNetwork n = getNetwork(); return n == null ? null : n.getDeviceType(); }

  /** The type of the device folders it holds: its network's device folder type. */
  default javax.baja.sys.Type getDeviceFolderType() { BDeviceNetwork n = getNetwork(); return n == null ? null : n.getDeviceFolderType(); }
}
