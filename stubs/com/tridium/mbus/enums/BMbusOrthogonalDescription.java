// Stand-in for the metering-bus driver's enum (com.tridium.mbus.enums): the extra description a data
// record's value information may carry (none when it carries none).
package com.tridium.mbus.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMbusOrthogonalDescription extends BFrozenEnum
{
  public static final BMbusOrthogonalDescription none = new BMbusOrthogonalDescription(0);
  public static final BMbusOrthogonalDescription perSecond = new BMbusOrthogonalDescription(1);
  public static final BMbusOrthogonalDescription perMinute = new BMbusOrthogonalDescription(2);
  public static final BMbusOrthogonalDescription perHour = new BMbusOrthogonalDescription(3);
  public static final BMbusOrthogonalDescription perDay = new BMbusOrthogonalDescription(4);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusOrthogonalDescription.class);

  private BMbusOrthogonalDescription(int ordinal) { super(ordinal); }
}
