// Stand-in for the client driver's (the station polls the device) proxy extension of a string point
// (com.tridium.modbusCore.client.point). It does no communication.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.enums.*;
import com.tridium.modbusCore.point.*;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusClientStringProxyExt extends BModbusProxyExt implements BIModbusStringProxyExt, BIModbusReadProxyExt
{
  public static final Property numberRegisters = newProperty(0, 1, null);
  public int getNumberRegisters() { return getInt(numberRegisters); }
  public void setNumberRegisters(int v) { setInt(numberRegisters, v, null); }

  /** The table the value is read from. */
  public String getDataSource() { return getDataAddress().isModbusInputAddress() ? "input" : "holding"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientStringProxyExt.class);
}
