// Stand-in for the framework's control triggers (javax.baja.control.trigger): fire every interval
// between a start and an end time of day, on the chosen days of the week.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BIntervalTriggerMode extends BStruct
{
  public static final Property rangeEnabled = newProperty(0, false, null);
  public static final Property startTime = newProperty(0, BTime.make(0, 0, 0), null);
  public static final Property endTime = newProperty(0, BTime.make(23, 59, 59), null);
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);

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

  /** Every interval, all day, every day. */
  public static BIntervalTriggerMode make(BRelTime every) { return make(false, BTime.make(0, 0, 0), BTime.make(23, 59, 59), every, BDaysOfWeekBits.ALL); }

  public BRelTime getInterval() { return (BRelTime)get(interval); }

  /** True when a trigger may fire at the time: on a chosen day and, with the range on, in it. */
  public boolean isActive(BAbsTime t)
  {
    if (!((BDaysOfWeekBits)get(daysOfWeek)).includes(t)) return false;
    if (!getBoolean(rangeEnabled)) return true;
    BTime now = BTime.make(t);
    return !now.isBefore((BTime)get(startTime)) && !now.isAfter((BTime)get(endTime));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);
}
