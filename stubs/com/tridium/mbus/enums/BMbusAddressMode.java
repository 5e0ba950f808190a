// Stand-in for the metering-bus driver's enum (com.tridium.mbus.enums): whether a meter is addressed
// by its primary or its secondary address.
package com.tridium.mbus.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMbusAddressMode extends BFrozenEnum
{
  public static final BMbusAddressMode primary = new BMbusAddressMode(0);
  public static final BMbusAddressMode secondary = new BMbusAddressMode(1);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusAddressMode.class);

  private BMbusAddressMode(int ordinal) { super(ordinal); }
}
