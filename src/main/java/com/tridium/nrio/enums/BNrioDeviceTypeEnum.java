/*
 * Frozen enum of the kinds of module a device can stand for: none, a single IO module, and the
 * primary and secondary halves of a dual module. Both make methods look values up through none's
 * range, one by ordinal and one by tag.
 */
package com.tridium.nrio.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioDeviceTypeEnum: the kind of IO module a device stands for.
 */
public final class BNrioDeviceTypeEnum
  extends BFrozenEnum
{
  public static BNrioDeviceTypeEnum make(int ordinal)
  {
    return (BNrioDeviceTypeEnum)none.getRange().get(ordinal, false);
  }

  public static BNrioDeviceTypeEnum make(String tag)
  {
    return (BNrioDeviceTypeEnum)none.getRange().get(tag);
  }

  private BNrioDeviceTypeEnum(int ordinal)
  {
    super(ordinal);
  }

  public static final int NONE    = 0;
  public static final int IO      = 1;
  public static final int IO34    = 2;
  public static final int IO34SEC = 3;

  public static final BNrioDeviceTypeEnum none    = new BNrioDeviceTypeEnum(NONE);
  public static final BNrioDeviceTypeEnum io      = new BNrioDeviceTypeEnum(IO);
  public static final BNrioDeviceTypeEnum io34    = new BNrioDeviceTypeEnum(IO34);
  public static final BNrioDeviceTypeEnum io34sec = new BNrioDeviceTypeEnum(IO34SEC);

  /**
   * DEFAULT is none, the same value that BNrioDevice's deviceType starts with. BNrio34Module
   * declares io34 for its own deviceType.
   */
  public static final BNrioDeviceTypeEnum DEFAULT = none;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioDeviceTypeEnum.class);
}
