/*
 * Frozen enum of the three daemon access levels none, restricted and full, with ordinals 0 to 2
 * and none as the default. Levels are compared only by ordinal through atLeast, so the order of
 * the constants sets how privileged each level is.
 */
package com.tridium.platform.daemon;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonAccessLevel defines the access levels none, restricted and full.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "none"      , ordinal = BDaemonAccessLevel.NONE),
    @Range(value = "restricted", ordinal = BDaemonAccessLevel.RESTRICTED),
    @Range(value = "full"      , ordinal = BDaemonAccessLevel.FULL)
  },
  defaultValue = "none"
)
public final class BDaemonAccessLevel
  extends BFrozenEnum
{
  public static final int NONE       = 0;
  public static final int RESTRICTED = 1;
  public static final int FULL       = 2;

  // Any instance can reach the shared range, which is why both make methods look up through none.
  public static final BDaemonAccessLevel none        = new BDaemonAccessLevel(NONE);
  public static final BDaemonAccessLevel restricted  = new BDaemonAccessLevel(RESTRICTED);
  public static final BDaemonAccessLevel full        = new BDaemonAccessLevel(FULL);

  /**
   * Factory method with ordinal.
   */
  public static BDaemonAccessLevel make(int ordinal)
  {
    // Resolves an ordinal through the enum range, for example 2 gives full.
    return (BDaemonAccessLevel)none.getRange().get(ordinal, false);
  }

  /**
   * Factory method with tag.
   */
  public static BDaemonAccessLevel make(String tag)
  {
    return (BDaemonAccessLevel)none.getRange().get(tag);
  }

  private BDaemonAccessLevel(int ordinal) { super(ordinal); }

  public static final BDaemonAccessLevel DEFAULT = none;
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonAccessLevel.class);

  // Higher ordinals satisfy lower requirements, so full.atLeast(restricted) is true (2 >= 1) and
  // none.atLeast(restricted) is false (0 < 1).
  public boolean atLeast(BDaemonAccessLevel requirement)
  {
    return getOrdinal() >= requirement.getOrdinal();
  }
}
