// Stand-in for the controller driver's proxy extension (com.tridium.mcquay.point): ties a point to a
// controller register (its hex address and length in registers), polled at a poll frequency. It does
// no communication.
package com.tridium.mcquay.point;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BMcQuayProxyExt extends BProxyExt
{
  public static final Property registerHex = newProperty(0, "0000", null);
  public String getRegisterHex() { return getString(registerHex); }
  public void setRegisterHex(String v) { setString(registerHex, v, null); }

  public static final Property dataLenRegisters = newProperty(0, 1, null);
  public int getDataLenRegisters() { return getInt(dataLenRegisters); }
  public void setDataLenRegisters(int v) { setInt(dataLenRegisters, v, null); }

  public static final Property pollFrequency = newProperty(0, BPollFrequency.DEFAULT, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public Type getDeviceExtType() { return BPointDeviceExt.TYPE; }

  public BReadWriteMode getMode() { return getParentPoint() != null && getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly; }

  public boolean write(Context cx) { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayProxyExt.class);
}
