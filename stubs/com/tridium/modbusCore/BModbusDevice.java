// Stand-in for the modbus drivers' device (com.tridium.modbusCore): a device at a modbus unit
// address (1 to 247). It does no communication.
package com.tridium.modbusCore;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusDevice extends BDevice
{
  public static final Property deviceAddress = newProperty(0, 1, BFacets.make("min", BInteger.make(1), "max", BInteger.make(247)));
  public int getDeviceAddress() { return getInt(deviceAddress); }
  public void setDeviceAddress(int v) { setInt(deviceAddress, v, null); }

  /** The device's comm settings; the stand-in keeps them as text. */
  public static final Property modbusConfig = newProperty(0, "", null);

  public Type getNetworkType() { return BDeviceNetwork.TYPE; }

  public void doPing() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusDevice.class);
}
