/*
 * Frozen enum of the four states a platform service alarm source can report: offnormal, fault,
 * normal and alert, with ordinals 0 to 3 in that order. The instances are built once as static
 * constants, and both make methods resolve through the shared range rather than creating new
 * objects.
 */
package com.tridium.platform.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPlatformServiceSourceState extends BFrozenEnum
{
  public Type getType()  { return TYPE; }

  /**
   * The range belongs to the enum type, so any constant could be asked for it; offnormal is used
   * because it is the first one declared.
   */
  public static BPlatformServiceSourceState make(int ord) { return (BPlatformServiceSourceState)offnormal.getRange().get(ord, false); }
  public static BPlatformServiceSourceState make(String str) { return (BPlatformServiceSourceState)offnormal.getRange().get(str); }

  /**
   * The ordinals must stay 0 to 3 and in step with the constructor calls below, since make(int)
   * looks states up by ordinal.
   */
  public static final int OFFNORMAL = 0;
  public static final int FAULT     = 1;
  public static final int NORMAL    = 2;
  public static final int ALERT     = 3;

  public static final BPlatformServiceSourceState offnormal = new BPlatformServiceSourceState(OFFNORMAL);
  public static final BPlatformServiceSourceState fault     = new BPlatformServiceSourceState(FAULT);
  public static final BPlatformServiceSourceState normal    = new BPlatformServiceSourceState(NORMAL);
  public static final BPlatformServiceSourceState alert     = new BPlatformServiceSourceState(ALERT);

  public static final Type TYPE = Sys.loadType(BPlatformServiceSourceState.class);
  private BPlatformServiceSourceState(int ordinal) { super(ordinal); }
  /**
   * Offnormal serves as the default, so an unset state reads as offnormal rather than normal.
   */
  public static final BPlatformServiceSourceState DEFAULT = BPlatformServiceSourceState.offnormal;

}
