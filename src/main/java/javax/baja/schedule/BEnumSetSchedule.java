package javax.baja.schedule;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * BEnumSetSchedule is effective when the ordinal a time maps to is in its
 * set; ordinal 0 stands for any value.
 */
public abstract class BEnumSetSchedule
  extends BAbstractSchedule
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumSetSchedule.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The set of ordinals in which the schedule is effective. */
  public abstract BEnumSet getSet();

  /** The smallest ordinal of the set's range (0, "any", aside). */
  public abstract int getMin();

  /** The largest ordinal of the set's range. */
  public abstract int getMax();

  /** Is the ordinal in the set? */
  public boolean contains(int ordinal)
  {
    return getSet().contains(ordinal);
  }

  /** Is the schedule effective for the ordinal? */
  public boolean isEffective(int ordinal)
  {
    return isAlwaysEffective() || contains(ordinal);
  }

  @Override
  public boolean isAlwaysEffective()
  {
    return super.isAlwaysEffective() || contains(0);
  }

  @Override
  public boolean isNeverEffective()
  {
    if (isAlwaysEffective()) return false;
    for (int i = getMin(); i <= getMax(); i++)
      if (contains(i)) return false;
    return true;
  }
}
