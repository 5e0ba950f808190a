// Stand-in for the client driver's (the station polls the device) proxy extension of a boolean point on one bit of a register
// (com.tridium.modbusCore.client.point). It does no communication.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.enums.*;
import com.tridium.modbusCore.point.*;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusClientRegisterBitProxyExt extends BModbusProxyExt implements BIModbusRegisterBitProxyExt, BIModbusReadProxyExt
{
  public static final Property regType = newProperty(0, BRegisterTypeEnum.DEFAULT, null);
  public BRegisterTypeEnum getRegType() { return (BRegisterTypeEnum)get(regType); }
  public void setRegType(BRegisterTypeEnum v) { set(regType, v, null); }

  public static final Property bitNumber = newProperty(0, 0, null);
  public int getBitNumber() { return getInt(bitNumber); }
  public void setBitNumber(int v) { setInt(bitNumber, v, null); }

  /** The table the value is read from. */
  public String getDataSource() { return getRegType().getTag(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientRegisterBitProxyExt.class);
}
