// Stand-in for the controller driver's register enum (com.tridium.mcquay.enums): which enum range a
// controller's enum register is read with.
package com.tridium.mcquay.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMcQuayMainEnum extends BFrozenEnum
{
  public static final int MCQUAY_CURRENT_ALARM = 0;

  public static final BMcQuayMainEnum McquayCurrentAlarm = new BMcQuayMainEnum(MCQUAY_CURRENT_ALARM);

  public static final BMcQuayMainEnum DEFAULT = McquayCurrentAlarm;

  private BMcQuayMainEnum(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMcQuayMainEnum.class);
}
