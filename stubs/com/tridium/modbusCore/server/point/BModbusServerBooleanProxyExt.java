// Stand-in for the server driver's (the station serves the value) proxy extension of a boolean point
// (com.tridium.modbusCore.server.point). It does no communication.
package com.tridium.modbusCore.server.point;

import com.tridium.modbusCore.enums.*;
import com.tridium.modbusCore.point.*;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusServerBooleanProxyExt extends BModbusProxyExt implements BIModbusBooleanProxyExt
{
  public static final Property statusType = newProperty(0, BStatusTypeEnum.DEFAULT, null);
  public BStatusTypeEnum getStatusType() { return (BStatusTypeEnum)get(statusType); }
  public void setStatusType(BStatusTypeEnum v) { set(statusType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusServerBooleanProxyExt.class);
}
