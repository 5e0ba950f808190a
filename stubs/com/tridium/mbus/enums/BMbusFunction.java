// Stand-in for the metering-bus driver's enum (com.tridium.mbus.enums.BMbusFunction): the function
// of a data record's value (instantaneous, maximum, minimum, during error).
package com.tridium.mbus.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMbusFunction extends BFrozenEnum
{
  public static final BMbusFunction instantaneous = new BMbusFunction(0);
  public static final BMbusFunction maximum = new BMbusFunction(1);
  public static final BMbusFunction minimum = new BMbusFunction(2);
  public static final BMbusFunction duringError = new BMbusFunction(3);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusFunction.class);

  private BMbusFunction(int ordinal) { super(ordinal); }
}
