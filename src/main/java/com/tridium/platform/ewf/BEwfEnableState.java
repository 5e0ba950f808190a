/*
 * Frozen enum of three enable states: enabled 0, disabled 1 and unknown 2. Each is resolved from
 * an ordinal or a tag through the enum's range, and enabled is the default.
 */
package com.tridium.platform.ewf;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEwfEnableState extends BFrozenEnum
{          

  private BEwfEnableState(int ordinal) { super(ordinal); }

  public static final int ENABLED = 0;
  public static final int DISABLED = 1;
  public static final int UNKNOWN = 2;

  public static final BEwfEnableState enabled = new BEwfEnableState(ENABLED);
  public static final BEwfEnableState disabled = new BEwfEnableState(DISABLED);
  public static final BEwfEnableState unknown = new BEwfEnableState(UNKNOWN);
  
  /**
   * enabled is used only to reach the shared range. The result is the singleton whose ordinal or
   * tag matches.
   */
  public static BEwfEnableState make(int ordinal) { return (BEwfEnableState)enabled.getRange().get(ordinal, false); }
  public static BEwfEnableState make(String tag) { return (BEwfEnableState)enabled.getRange().get(tag); }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEwfEnableState.class);

  public static final BEwfEnableState DEFAULT = enabled;
}
