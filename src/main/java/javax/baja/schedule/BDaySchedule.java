package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaySchedule holds the time ranges of one day ({@link BTimeSchedule}
 * children); it is effective while one of them is.
 */
public class BDaySchedule
  extends BCompositeSchedule
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaySchedule.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The time ranges of the day, in slot order.
   */
  public BTimeSchedule[] getTimeSchedules()
  {
    return getChildren(BTimeSchedule.class);
  }

  /**
   * The first time range that holds the given time of day, or null.
   */
  public BTimeSchedule getEffective(BAbsTime at)
  {
    for (BTimeSchedule ts : getTimeSchedules())
      if (ts.isEffective(at)) return ts;
    return null;
  }
}
