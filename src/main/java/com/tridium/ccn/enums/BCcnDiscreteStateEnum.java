package com.tridium.ccn.enums;

/**
 * The state texts of CCN discrete points. A point's discrete text offset picks a pair of state
 * codes, the inactive state (0) first and the active state (1) second, e.g. offset 5 gives 10
 * (Off) and 11 (On); CcnEnumsUtil.setProperDiscreteOffset names the codes.
 */
public final class BCcnDiscreteStateEnum
{
  /** The state code of a point's discrete text offset for the state 0 (inactive) or 1 (active). */
  public static int parseId(int discreteTextOffset, int state)
  {
    return discreteTextOffset * 2 + (state != 0 ? 1 : 0);
  }

  private BCcnDiscreteStateEnum() {}
}
