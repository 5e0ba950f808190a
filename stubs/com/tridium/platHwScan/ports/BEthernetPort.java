// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree): an
// Ethernet port of a board, named by its OS interface (en0...); its status is whether that
// interface is up on this host.
package com.tridium.platHwScan.ports;

import java.net.NetworkInterface;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;

public class BEthernetPort
  extends BPort
{
  public static final Property osName = newProperty(1, "", null);

  public BEthernetPort() {}
  public BEthernetPort(String osName)
  {
    super(BPortTypeEnum.ethernet, "", "LAN");
    setString(BEthernetPort.osName, osName, null);
  }

  /** Available when the OS interface is up, else unavailable. */
  public void initStatus()
  {
    boolean up;
    try
    {
      NetworkInterface n = NetworkInterface.getByName(getString(osName));
      up = n != null && n.isUp();
    }
    catch (Exception e)
    {
      up = false;
    }
    setStatus(up ? BHwScanStatusEnum.available : BHwScanStatusEnum.unavailable);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEthernetPort.class);
}
