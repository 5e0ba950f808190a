// Stand-in for the server driver's (the station serves the value) proxy extension of a boolean point on one bit of a register
// (com.tridium.modbusCore.server.point). It does no communication.
package com.tridium.modbusCore.server.point;

import com.tridium.modbusCore.enums.*;
import com.tridium.modbusCore.point.*;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusServerRegisterBitProxyExt extends BModbusProxyExt implements BIModbusRegisterBitProxyExt
{
  public static final Property regType = newProperty(0, BRegisterTypeEnum.DEFAULT, null);
  public BRegisterTypeEnum getRegType() { return (BRegisterTypeEnum)get(regType); }
  public void setRegType(BRegisterTypeEnum v) { set(regType, v, null); }

  public static final Property bitNumber = newProperty(0, 0, null);
  public int getBitNumber() { return getInt(bitNumber); }
  public void setBitNumber(int v) { setInt(bitNumber, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusServerRegisterBitProxyExt.class);
}
