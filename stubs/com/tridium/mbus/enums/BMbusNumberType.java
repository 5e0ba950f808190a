// Stand-in for the metering-bus driver's enum (com.tridium.mbus.enums.BMbusNumberType): the kind of
// value a meter's data record holds, which decides the control point made for it.
package com.tridium.mbus.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMbusNumberType extends BFrozenEnum
{
  public static final BMbusNumberType numericIp = new BMbusNumberType(0);
  public static final BMbusNumberType booleanIp = new BMbusNumberType(1);
  public static final BMbusNumberType enumIp = new BMbusNumberType(2);
  public static final BMbusNumberType dateIp = new BMbusNumberType(3);
  public static final BMbusNumberType stringIp = new BMbusNumberType(4);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusNumberType.class);

  private BMbusNumberType(int ordinal) { super(ordinal); }
}
