// Stand-in for the modbus drivers' point type (com.tridium.modbusCore.point): a boolean point on one bit of a register.
package com.tridium.modbusCore.point;

import javax.baja.control.BBooleanPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRegisterBitPoint extends BBooleanPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRegisterBitPoint.class);
}
