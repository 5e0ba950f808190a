// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): one
// port of a board or option card: its type, the driver type that uses it, the prefix of its name
// (COM, LAN, LON), its status and owner. The scan of a port's owner and status asks the port's
// device, which the stand-in host does not have: the port is then unavailable.
package com.tridium.platHwScan.ports;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;

public class BPort
  extends BComponent
{
  public static final Property portType = newProperty(1, BPortTypeEnum.unknown, null);
  public static final Property driverType = newProperty(1, "", null);
  public static final Property prefix = newProperty(1, "", null);
  public static final Property status = newProperty(1, BHwScanStatusEnum.none, null);
  public static final Property owner = newProperty(1, "none", null);
  public static final Property hasConnector = newProperty(1, true, null);

  public BPort() {}
  public BPort(BPortTypeEnum type, String driverType) { this(type, driverType, ""); }
  public BPort(BPortTypeEnum type, String driverType, String prefix)
  {
    set(portType, type, null);
    setString(BPort.driverType, driverType, null);
    setString(BPort.prefix, prefix, null);
  }

  public BPortTypeEnum getPortType() { return (BPortTypeEnum)get(portType); }
  public String getPrefix() { return getString(prefix); }
  public BHwScanStatusEnum getStatus() { return (BHwScanStatusEnum)get(status); }
  public void setStatus(BHwScanStatusEnum v) { set(status, v, null); }
  public String getOwner() { return getString(owner); }
  public boolean getHasConnector() { return getBoolean(hasConnector); }

  /** Reads the port's owner and status from its device: none on the stand-in host. */
  public void initOwnerAndStatus()
  {
    setString(owner, "none", null);
    setStatus(BHwScanStatusEnum.unavailable);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPort.class);
}
