package javax.baja.schedule;

import com.tridium.fox.util.FoxRpcUtil;
import com.tridium.schedule.ScheduleUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BEnumSet;

/**
 * This class provides scheduling by week of the month.
 *
 */
public class BWeekOfMonthSchedule
  extends BEnumSetSchedule
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////   

  public BEnumSet getSet() { return (BEnumSet)get(set); }
  public void setSet(BEnumSet v)  { set(set, v, null); }

  /**
   * Slot for the set property.
   * Set of weeks of month
   */
  public static final Property set = newProperty(268435456, BEnumSet.DEFAULT,
     BFacets.make("range",BEnumRange.make(ScheduleUtil.weeksOfMonth)));

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekOfMonthSchedule.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////   

  /**
   * Return the week of the month for the given day in the month,
   * counting in blocks of seven days starting at the 1st
   * (days 1-7 are week 1, days 8-14 are week 2, and so on).
   */
  public static final int dayToWeek(int day)
  {
    while (day%7 != 0) day++;
    return day/7;
  }

  /**
   * Return the calendar week of the month for the given time,
   * based on the first day of the week.
   */
  public final int dayToCalWeek(BAbsTime t)
  {
    // Builds the 1st of the same month, so its weekday tells how far the month's first row is
    // offset in the calendar.
    BAbsTime first = BAbsTime.make(t.getYear(), t.getMonth(), 1);

    int w0 = first.getWeekday().getOrdinal(); // ordinal of the weekday the month starts on
    
    // The first day of the week is looked up once and cached in this instance.
    if (firstDayOfWeek == null)
      firstDayOfWeek = findFirstDayOfWeek();

    int bias = firstDayOfWeek.getOrdinal();
    // When the week starts after the month's first weekday, adding 7 keeps the offset
    // non-negative, so the 1st always falls in week 1.
    if (bias  > w0) w0 += 7;

    // Shifts the day by the leading days of the first calendar row. For example, with bias 0 and
    // w0 3, day 5 gives 8, which rounds up to 14, so it is week 2.
    int day = t.getDay() + w0 - bias;

    if (day%7 != 0)
      day += (7 - (day%7));

    return day/7;
  }

  /**
   * Asks the schedule that owns the week start, via refBase if one is set, otherwise the root. A
   * silent RPC that yields nothing falls back to BWeekday.DEFAULT.
   */
  private BWeekday findFirstDayOfWeek()
  {
    BAbstractSchedule sched = getRootSchedule();
    BOrd refBase = (BOrd)sched.get("refBase");
    
    if (refBase != null)
    {
      sched = (BAbstractSchedule)refBase.resolve().get();
      return (BWeekday)FoxRpcUtil.doSilentRpc(sched, "getFirstDayOfWeek").orElse(BWeekday.DEFAULT);
    }

    if (sched.isMounted())
      return (BWeekday)FoxRpcUtil.doSilentRpc(sched, "getFirstDayOfWeek").orElse(BWeekday.DEFAULT);
    
    // not currently mounted, and not a refBase, lacking context defaults
    return sched.getFirstDayOfWeek(null, null);
  }

////////////////////////////////////////////////////////////////
// BEnumSetSchedule
////////////////////////////////////////////////////////////////   

  @Override
  public int getMax() { return 12; }

  @Override
  public int getMin() { return 1; }

  @Override
  public boolean isAlwaysEffective()
  {
    if (super.isAlwaysEffective())
    {
      return true;
    }

    BEnumSet set = getSet();

    // Ordinals 1-5 are seven-day blocks from the 1st and 6 is the last seven days. Ordinals 7-12
    // are calendar weeks 1-6. Every day must be covered by one kind or the other.
    if (!(set.contains(1)  || set.contains(7)))  return false;
    if (!((set.contains(1)  && set.contains(2)) || set.contains(8)))  return false;
    if (!((set.contains(2)  && set.contains(3)) || set.contains(9)))  return false;
    if (!((set.contains(3)  && set.contains(4)) || set.contains(10))) return false;
    if (!((set.contains(4)  && (set.contains(5) || set.contains(6)))
      || set.contains(11))) return false;
    if (!(set.contains(5) || set.contains(6) || set.contains(12))) return false;
    return true;
  }

  @Override
  public boolean isEffective(BAbsTime t)
  {
    int logical = dayToWeek(t.getDay());
    int calendar = dayToCalWeek(t);

    if (isEffective(logical)) return true;

    // Calendar weeks are stored 6 higher than their week number, so calendar week 1 checks ordinal
    // 7.
    if (isEffective(calendar + 6)) return true;

    // Ordinal 6 matches the final seven days. In a 30-day month that is days 24-30.
    if (contains(6))
      return t.getDay() > BAbsTime.getDaysInMonth(t.getYear(), t.getMonth())-7;

    return false;
  }
  
  @Override
  public BAbsTime nextEvent(BAbsTime t)
  {
    // Null means the effective state never changes.
    if (isAlwaysEffective() || isNeverEffective()) return null;

    boolean cur = isEffective(t);
    // Dropped to midnight so the returned event lands at the start of a day. Days are then stepped
    // until the effective state flips.
    t = BAbsTime.make(t.getYear(), t.getMonth(), t.getDay(), 0, 0, 0, 0, t.getTimeZone());
    while(isEffective(t) == cur)
      t = t.nextDay();
    return t;
  }

  BWeekday firstDayOfWeek = null;
}
