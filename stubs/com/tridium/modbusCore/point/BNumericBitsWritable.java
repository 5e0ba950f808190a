// Stand-in for the modbus drivers' point type (com.tridium.modbusCore.point): a writable numeric point on a run of bits of a register.
package com.tridium.modbusCore.point;

import javax.baja.control.BNumericWritable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericBitsWritable extends BNumericWritable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericBitsWritable.class);
}
