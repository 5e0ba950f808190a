/*
 * Frozen enum of boot commands made of six fixed singletons with ordinals 0 through 5. Each one is
 * looked up by ordinal or by tag through the enum's shared range, and noCmd is the default.
 */
package com.tridium.platform.ewf;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEwfBootCommand extends BFrozenEnum
{          

  private BEwfBootCommand(int ordinal) { super(ordinal); }

  public static final int NO_CMD = 0;
  public static final int ENABLE = 1;
  public static final int DISABLE = 2;
  public static final int SET_LEVEL = 3;
  public static final int COMMIT = 4;
  public static final int UNKNOWN = 5;

  /**
   * Each singleton's ordinal has to match its int constant, because make(int) finds the singleton
   * through the range by that ordinal.
   */
  public static final BEwfBootCommand noCmd = new BEwfBootCommand(NO_CMD);
  public static final BEwfBootCommand enable = new BEwfBootCommand(ENABLE);
  public static final BEwfBootCommand disable = new BEwfBootCommand(DISABLE);
  public static final BEwfBootCommand setLevel = new BEwfBootCommand(SET_LEVEL);
  public static final BEwfBootCommand commit = new BEwfBootCommand(COMMIT); 
  public static final BEwfBootCommand unknown = new BEwfBootCommand(UNKNOWN);

  /**
   * noCmd serves only as a handle to the enum's range. Any instance would reach the same range
   * holding all six values.
   */
  public static BEwfBootCommand make(int ordinal) { return (BEwfBootCommand)noCmd.getRange().get(ordinal, false); }
  public static BEwfBootCommand make(String tag) { return (BEwfBootCommand)noCmd.getRange().get(tag); }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEwfBootCommand.class);

  public static final BEwfBootCommand DEFAULT = noCmd;
}
