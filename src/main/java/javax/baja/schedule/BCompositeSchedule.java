package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCompositeSchedule is effective whenever one of its child schedules is.
 */
public class BCompositeSchedule
  extends BAbstractSchedule
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompositeSchedule.class);

////////////////////////////////////////////////////////////////
// Schedule
////////////////////////////////////////////////////////////////

  /**
   * The child schedules, in slot order.
   */
  public BAbstractSchedule[] getSchedules()
  {
    return getChildren(BAbstractSchedule.class);
  }

  @Override
  public boolean isEffective(BAbsTime at)
  {
    if (getAlwaysEffective()) return true;
    for (BAbstractSchedule s : getSchedules())
      if (s.isEffective(at)) return true;
    return false;
  }

  @Override
  public BAbsTime nextEvent(BAbsTime after)
  {
    if (getAlwaysEffective()) return null;
    BAbstractSchedule[] kids = getSchedules();
    boolean cur = isEffective(after);
    BAbsTime t = after;
    // A child's event need not change the whole: step over events until it does.
    for (int i = 0; i < MAX_STEPS; i++)
    {
      BAbsTime next = null;
      for (BAbstractSchedule s : kids)
      {
        BAbsTime n = s.nextEvent(t);
        if (n != null && (next == null || n.isBefore(next))) next = n;
      }
      if (next == null) return null;
      if (isEffective(next) != cur) return next;
      t = next;
    }
    return null;
  }

  static final int MAX_STEPS = 1000;
}
