// Stand-in for the client driver's (the station polls the device) proxy extension of a boolean point
// (com.tridium.modbusCore.client.point). It does no communication.
package com.tridium.modbusCore.client.point;

import com.tridium.modbusCore.enums.*;
import com.tridium.modbusCore.point.*;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModbusClientBooleanProxyExt extends BModbusProxyExt implements BIModbusBooleanProxyExt, BIModbusReadProxyExt
{
  public static final Property statusType = newProperty(0, BStatusTypeEnum.DEFAULT, null);
  public BStatusTypeEnum getStatusType() { return (BStatusTypeEnum)get(statusType); }
  public void setStatusType(BStatusTypeEnum v) { set(statusType, v, null); }

  /** The table the value is read from. */
  public String getDataSource() { return getStatusType().getTag(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusClientBooleanProxyExt.class);
}
