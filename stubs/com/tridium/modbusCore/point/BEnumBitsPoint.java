// Stand-in for the modbus drivers' point type (com.tridium.modbusCore.point): an enum point on a run of bits of a register.
package com.tridium.modbusCore.point;

import javax.baja.control.BEnumPoint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumBitsPoint extends BEnumPoint
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumBitsPoint.class);
}
