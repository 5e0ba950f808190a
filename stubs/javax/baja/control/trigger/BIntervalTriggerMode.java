// Stand-in for the framework's control triggers (javax.baja.control.trigger): fire every interval
// between a start and an end time of day (when the range is enabled), on the chosen days of the week.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BIntervalTriggerMode extends BTriggerMode
{
  public static final Property rangeEnabled = newProperty(0, false, null);
  public static final Property startTime = newProperty(0, BTime.make(0, 0, 0), null);
  public static final Property endTime = newProperty(0, BTime.make(23, 59, 59), null);
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);

  public static final BIntervalTriggerMode DEFAULT = new BIntervalTriggerMode();

  public static BIntervalTriggerMode make(boolean range, BTime start, BTime end, BRelTime every, BDaysOfWeekBits days)
  {
    BIntervalTriggerMode m = new BIntervalTriggerMode();
    m.setBoolean(rangeEnabled, range, null);
    m.set(startTime, start, null);
    m.set(endTime, end, null);
    m.set(interval, every, null);
    m.set(daysOfWeek, days, null);
    return m;
  }

  /** Every interval between the start and end times, on the days. */
  public static BIntervalTriggerMode make(BTime start, BTime end, BRelTime every, BDaysOfWeekBits days) { return make(true, start, end, every, days); }

  /** Every interval, all day, on the days. */
  public static BIntervalTriggerMode make(BRelTime every, BDaysOfWeekBits days) { return make(false, BTime.make(0, 0, 0), BTime.make(23, 59, 59), every, days); }

  /** Every interval, all day, every day. */
  public static BIntervalTriggerMode make(BRelTime every) { return make(every, BDaysOfWeekBits.ALL); }

  public boolean isRangeEnabled() { return getBoolean(rangeEnabled); }
  public BTime getStartTime() { return (BTime)get(startTime); }
  public BTime getEndTime() { return (BTime)get(endTime); }
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }

  /** True when a trigger may fire at the time: on a chosen day and, with the range on, in it. */
  public boolean isActive(BAbsTime t)
  {
    if (!getDaysOfWeek().includes(t)) return false;
    if (!isRangeEnabled()) return true;
    BTime now = BTime.make(t);
    return !now.isBefore(getStartTime()) && !now.isAfter(getEndTime());
  }

  /** One interval after now; out of the days or the range, the next start of the range on a chosen day. */
  public TriggerScheduler makeScheduler(BTimeTrigger trigger)
  {
    return new TriggerScheduler()
    {
      public BAbsTime getNextTriggerTime(BAbsTime last, BAbsTime now)
      {
        if (getDaysOfWeek().isEmpty()) return BAbsTime.END_OF_TIME;
        BAbsTime t = now.add(getInterval());
        BTime s = isRangeEnabled() ? getStartTime() : BTime.make(0, 0, 0);
        for (int i = 0; i < 8 && !isActive(t); i++)
        {
          BAbsTime start = t.timeOfDay(s.getHour(), s.getMinute(), s.getSecond(), 0);
          t = start.isAfter(t) ? start : start.nextDay();
        }
        return t;
      }
    };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);
}
