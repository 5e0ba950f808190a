// Stand-in for the server driver's (the station serves the value) proxy extension of a numeric point
// (com.tridium.modbusCore.server.point). It does no communication.
package com.tridium.modbusCore.server.point;

import com.tridium.modbusCore.enums.*;
import com.tridium.modbusCore.point.*;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusServerNumericProxyExt extends BModbusProxyExt implements BIModbusNumericProxyExt
{
  public static final Property regType = newProperty(0, BRegisterTypeEnum.DEFAULT, null);
  public BRegisterTypeEnum getRegType() { return (BRegisterTypeEnum)get(regType); }
  public void setRegType(BRegisterTypeEnum v) { set(regType, v, null); }

  public static final Property dataType = newProperty(0, BDataTypeEnum.DEFAULT, null);
  public BDataTypeEnum getDataType() { return (BDataTypeEnum)get(dataType); }
  public void setDataType(BDataTypeEnum v) { set(dataType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusServerNumericProxyExt.class);
}
