// Stand-in for the modbus drivers' point type (com.tridium.modbusCore.point): a numeric point on a run of bits of a register.
package com.tridium.modbusCore.point;

import javax.baja.control.BNumericPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericBitsPoint extends BNumericPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericBitsPoint.class);
}
