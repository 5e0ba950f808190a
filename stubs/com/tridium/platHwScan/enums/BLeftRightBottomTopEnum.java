// Stand-in for the hardware scan module (com.tridium.platHwScan, the module part not in this tree):
// the edge of a card that its pins are on.
package com.tridium.platHwScan.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLeftRightBottomTopEnum
  extends BFrozenEnum
{
  public static final BLeftRightBottomTopEnum left = new BLeftRightBottomTopEnum(0);
  public static final BLeftRightBottomTopEnum right = new BLeftRightBottomTopEnum(1);
  public static final BLeftRightBottomTopEnum bottom = new BLeftRightBottomTopEnum(2);
  public static final BLeftRightBottomTopEnum top = new BLeftRightBottomTopEnum(3);

  public static final BLeftRightBottomTopEnum DEFAULT = bottom;

  private BLeftRightBottomTopEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLeftRightBottomTopEnum.class);
}
