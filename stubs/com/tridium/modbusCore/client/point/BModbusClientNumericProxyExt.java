// Stand-in for the client driver's (the station polls the device) proxy extension of a numeric point
// (com.tridium.modbusCore.client.point). It does no communication.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.enums.*;
import com.tridium.modbusCore.point.*;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusClientNumericProxyExt extends BModbusProxyExt implements BIModbusNumericProxyExt, BIModbusReadProxyExt
{
  public static final Property regType = newProperty(0, BRegisterTypeEnum.DEFAULT, null);
  public BRegisterTypeEnum getRegType() { return (BRegisterTypeEnum)get(regType); }
  public void setRegType(BRegisterTypeEnum v) { set(regType, v, null); }

  public static final Property dataType = newProperty(0, BDataTypeEnum.DEFAULT, null);
  public BDataTypeEnum getDataType() { return (BDataTypeEnum)get(dataType); }
  public void setDataType(BDataTypeEnum v) { set(dataType, v, null); }

  /** The table the value is read from. */
  public String getDataSource() { return getRegType().getTag(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientNumericProxyExt.class);
}
