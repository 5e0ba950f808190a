// Stand-in for the modbus drivers' point type (com.tridium.modbusCore.point): a writable enum point on a run of bits of a register.
package com.tridium.modbusCore.point;

import javax.baja.control.BEnumWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumBitsWritable extends BEnumWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumBitsWritable.class);
}
