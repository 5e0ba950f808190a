// Stand-in for the controller driver's device (com.tridium.mcquay): a controller addressed by its
// master node (level 2) and slave node (level 3) addresses. It does no communication.
package com.tridium.mcquay;

import javax.baja.driver.BDevice;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMcQuayDevice extends BDevice
{
  public static final Property masterNodeL2Addr = newProperty(0, 0, null);
  public int getMasterNodeL2Addr() { return getInt(masterNodeL2Addr); }
  public void setMasterNodeL2Addr(int v) { setInt(masterNodeL2Addr, v, null); }

  public static final Property slaveNodeL3Addr = newProperty(0, 0, null);
  public int getSlaveNodeL3Addr() { return getInt(slaveNodeL3Addr); }
  public void setSlaveNodeL3Addr(int v) { setInt(slaveNodeL3Addr, v, null); }

  public Type getNetworkType() { return BMcQuayNetwork.TYPE; }

  public void doPing() { pingOk(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayDevice.class);
}
