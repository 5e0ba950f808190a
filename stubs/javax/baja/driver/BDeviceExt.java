// Stand-in for the driver framework's device extension (javax.baja.driver): a part of a device
// (its points, ...), with the device and network above it.
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceExt extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceExt.class);

  /** The type of device this extension belongs on; any device unless a subclass names one. */
  public Type getDeviceType() { return BDevice.TYPE; }

  public BDevice getDevice()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDevice) return (BDevice)p;
    return null;
  }

  /** Whether the extension is enabled: its enabled property, where it has one. */
  public boolean getEnabled() { return getProperty("enabled") == null || getBoolean(getProperty("enabled")); }
  public void setEnabled(boolean v) { if (getProperty("enabled") != null) setBoolean(getProperty("enabled"), v, null); }

  /** The device's status changed; an extension that keeps a status of its own takes it over. */
  public void updateStatus() {}

  public BDeviceNetwork getNetwork()
  {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }
}
