// Stand-in for the framework's control triggers (javax.baja.control.trigger.BDailyTriggerMode): fire
// once a day at a time of day (plus up to a random interval), on the chosen days of the week.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BDailyTriggerMode
  extends BTriggerMode
{
  public static final Property timeOfDay = newProperty(0, BTime.make(2, 0, 0), null);
  public BTime getTimeOfDay() { return (BTime)get(timeOfDay); }
  public static final Property randomization = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getRandomizationInterval() { return (BRelTime)get(randomization); }
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }

  public static final BDailyTriggerMode DEFAULT = new BDailyTriggerMode();

  public static BDailyTriggerMode make() { return new BDailyTriggerMode(); }

  public static BDailyTriggerMode make(BTime time, BDaysOfWeekBits days, BRelTime randomization)
  {
    BDailyTriggerMode m = new BDailyTriggerMode();
    m.set(timeOfDay, time, null);
    m.set(daysOfWeek, days, null);
    m.set(BDailyTriggerMode.randomization, randomization, null);
    return m;
  }

  /** The next time of day after now, on a chosen day (plus a random part of the interval). */
  public TriggerScheduler makeScheduler(BTimeTrigger trigger)
  {
    return new TriggerScheduler()
    {
      public BAbsTime getNextTriggerTime(BAbsTime last, BAbsTime now)
      {
        if (getDaysOfWeek().isEmpty()) return BAbsTime.END_OF_TIME;
        BTime t = getTimeOfDay();
        BAbsTime next = now.timeOfDay(t.getHour(), t.getMinute(), t.getSecond(), 0);
        while (!next.isAfter(now) || !getDaysOfWeek().includes(next)) next = next.nextDay();
        long r = getRandomizationInterval().getMillis();
        return r > 0 ? next.add(BRelTime.make((long)(Math.random() * r))) : next;
      }
    };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDailyTriggerMode.class);
}
