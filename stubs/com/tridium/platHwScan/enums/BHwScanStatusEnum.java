// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree):
// the state a scan finds a port or slot in.
package com.tridium.platHwScan.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHwScanStatusEnum
  extends BFrozenEnum
{
  public static final BHwScanStatusEnum none = new BHwScanStatusEnum(0);
  public static final BHwScanStatusEnum available = new BHwScanStatusEnum(1);
  public static final BHwScanStatusEnum inUse = new BHwScanStatusEnum(2);
  public static final BHwScanStatusEnum unavailable = new BHwScanStatusEnum(3);
  public static final BHwScanStatusEnum empty = new BHwScanStatusEnum(4);
  public static final BHwScanStatusEnum serialShell = new BHwScanStatusEnum(5);

  public static final BHwScanStatusEnum DEFAULT = none;

  private BHwScanStatusEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHwScanStatusEnum.class);
}
