// Stand-in for the driver framework's device folder interface (javax.baja.driver): a network or a
// device folder, which holds devices and knows its network.
package javax.baja.driver;

public interface BIDeviceFolder
{
  /** The network this folder is in (the network itself for a network). */
  BDeviceNetwork getNetwork();
}
