// Stand-in for the framework's serial port settings (javax.baja.serial): which port a driver uses;
// open() hands back the station end of that port (see SerialPorts).
package javax.baja.serial;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSerialHelper extends BStruct
{
  public static final Property portName = newProperty(0, "none", null);
  public String getPortName() { return getString(portName); }
  public void setPortName(String v) { setString(portName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialHelper.class);

  /** Opens the configured port for the given owner. */
  public BISerialPort open(String owner)
    throws PortDeniedException, PortNotFoundException
  {
    return SerialPorts.open(getPortName(), owner);
  }

  /** The component that uses these settings: it reopens its port when they change. */
  public void setSerialHelperParent(BISerialHelperParent parent) { this.parent = parent; }
  public BISerialHelperParent getSerialHelperParent() { return parent; }
  private BISerialHelperParent parent;
}
