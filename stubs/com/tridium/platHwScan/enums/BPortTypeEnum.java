// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree):
// the kind of a board's port (noPort for a part that is no port).
package com.tridium.platHwScan.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPortTypeEnum
  extends BFrozenEnum
{
  public static final BPortTypeEnum unknown = new BPortTypeEnum(0);
  public static final BPortTypeEnum noPort = new BPortTypeEnum(1);
  public static final BPortTypeEnum rs232 = new BPortTypeEnum(2);
  public static final BPortTypeEnum rs485 = new BPortTypeEnum(3);
  public static final BPortTypeEnum lon = new BPortTypeEnum(4);
  public static final BPortTypeEnum ethernet = new BPortTypeEnum(5);
  public static final BPortTypeEnum wifi = new BPortTypeEnum(6);

  public static final BPortTypeEnum DEFAULT = unknown;

  private BPortTypeEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPortTypeEnum.class);
}
