package javax.baja.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFullPolicy indicates the action to take when a history
 * reaches its capacity: stop or roll.
 */
public final class BFullPolicy
  extends BFrozenEnum
{
  /** Constant for stop. */
  public static final int STOP = 0;

  /** Constant for roll. */
  public static final int ROLL = 1;

  /** BFullPolicy for stop. */
  public static final BFullPolicy stop = new BFullPolicy(STOP);

  /** BFullPolicy for roll. */
  public static final BFullPolicy roll = new BFullPolicy(ROLL);

  /** Factory method with integer argument. */
  public static BFullPolicy make(int ordinal)
  {
    // The false argument makes an unknown ordinal fail instead of being accepted as a dynamic
    // value.
    return (BFullPolicy)stop.getRange().get(ordinal, false);
  }

  /** Factory method with string argument. */
  public static BFullPolicy make(String tag)
  {
    // Tags are looked up in the same range as the ordinals, so only stop and roll resolve.
    return (BFullPolicy)stop.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /** Private constructor. */
  private BFullPolicy(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This class' Type. */
  public Type getType() { return TYPE; }
  /**
   * The type is loaded after the constants above, and factories reach the range through the stop
   * instance.
   */
  public static final Type TYPE = Sys.loadType(BFullPolicy.class);

  /** Default policy = stop. */
  public static final BFullPolicy DEFAULT = stop;
}
