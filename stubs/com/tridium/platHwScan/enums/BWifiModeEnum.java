// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree):
// the mode of a wireless port.
package com.tridium.platHwScan.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BWifiModeEnum
  extends BFrozenEnum
{
  public static final BWifiModeEnum disabled = new BWifiModeEnum(0);
  public static final BWifiModeEnum client = new BWifiModeEnum(1);
  public static final BWifiModeEnum accessPoint = new BWifiModeEnum(2);

  public static final BWifiModeEnum DEFAULT = disabled;

  private BWifiModeEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWifiModeEnum.class);
}
