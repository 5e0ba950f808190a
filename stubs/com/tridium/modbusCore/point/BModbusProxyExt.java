// Stand-in for the modbus drivers' proxy extension (com.tridium.modbusCore.point): ties a point to a
// data address of the device, polled at a poll frequency. It does no communication.
package com.tridium.modbusCore.point;

import com.tridium.modbusCore.datatypes.BFlexAddress;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BModbusProxyExt extends BProxyExt
{
  public static final Property dataAddress = newProperty(0, new BFlexAddress(), null);
  public BFlexAddress getDataAddress() { return (BFlexAddress)get(dataAddress); }
  public void setDataAddress(BFlexAddress v) { set(dataAddress, v, null); }

  public static final Property pollFrequency = newProperty(0, BPollFrequency.DEFAULT, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public Type getDeviceExtType() { return BPointDeviceExt.TYPE; }

  public BReadWriteMode getMode() { return getParentPoint() != null && getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly; }

  public boolean write(Context cx) { return false; }

  /** The zero-based data address. */
  public int getAbsoluteAddress() { return getDataAddress().getDataAddress(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusProxyExt.class);
}
