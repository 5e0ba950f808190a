/*
 * Defines the four fixed states an alarm record can report, one shared instance each, built from
 * its int ordinal, so states can be compared by identity or switched on by these constants.
 */
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSourceState is the state of an alarm source that an alarm record reports.
 */
public final class BSourceState
  extends BFrozenEnum
{
  /**
   * The ordinals run 0 to 3. A switch on them, like BAlarmTransitionBits.toBit, sends normal and
   * any unmatched value to its default case.
   */
  public static final int NORMAL = 0;
  public static final int OFFNORMAL = 1;
  public static final int FAULT = 2;
  public static final int ALERT = 3;

  public static final BSourceState normal = new BSourceState(NORMAL);
  public static final BSourceState offnormal = new BSourceState(OFFNORMAL);
  public static final BSourceState fault = new BSourceState(FAULT);
  public static final BSourceState alert = new BSourceState(ALERT);

  public static final BSourceState DEFAULT = normal;

  private BSourceState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceState.class);
}
