package javax.baja.schedule;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeSchedule is a time range of a day, from start (inclusive) to finish
 * (exclusive; a finish of 00:00 is the end of the day), with the value a
 * control schedule outputs while it is effective.
 */
public class BTimeSchedule
  extends BAbstractSchedule
{

////////////////////////////////////////////////////////////////
// Property "start"
////////////////////////////////////////////////////////////////

  /** Slot for the {@code start} property. */
  public static final Property start = newProperty(0, BTime.make(8, 0, 0), null);

  /** Get the {@code start} property. */
  public BTime getStart() { return (BTime)get(start); }

  /** Set the {@code start} property. */
  public void setStart(BTime v) { set(start, v, null); }

////////////////////////////////////////////////////////////////
// Property "finish"
////////////////////////////////////////////////////////////////

  /** Slot for the {@code finish} property. */
  public static final Property finish = newProperty(0, BTime.make(17, 0, 0), null);

  /** Get the {@code finish} property. */
  public BTime getFinish() { return (BTime)get(finish); }

  /** Set the {@code finish} property. */
  public void setFinish(BTime v) { set(finish, v, null); }

////////////////////////////////////////////////////////////////
// Property "effectiveValue"
////////////////////////////////////////////////////////////////

  /** Slot for the {@code effectiveValue} property. */
  public static final Property effectiveValue = newProperty(0, new BStatusBoolean(true), null);

  /** Get the {@code effectiveValue} property. */
  public BStatusValue getEffectiveValue() { return (BStatusValue)get(effectiveValue); }

  /** Set the {@code effectiveValue} property. */
  public void setEffectiveValue(BStatusValue v) { set(effectiveValue, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSchedule.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BTimeSchedule() {}

  public BTimeSchedule(BTime start, BTime finish, BStatusValue value)
  {
    setStart(start);
    setFinish(finish);
    setEffectiveValue(value);
  }

////////////////////////////////////////////////////////////////
// Schedule
////////////////////////////////////////////////////////////////

  @Override
  public boolean isEffective(BAbsTime at)
  {
    if (getAlwaysEffective()) return true;
    long tod = timeOfDay(at);
    return startMillis() <= tod && tod < finishMillis();
  }

  @Override
  public BAbsTime nextEvent(BAbsTime after)
  {
    long s = startMillis(), f = finishMillis();
    // A whole day never changes, an empty range is never effective.
    if (getAlwaysEffective() || f <= s || (s == 0 && f == DAY)) return null;
    BAbsTime day = midnight(after);
    BAbsTime tomorrow = day.nextDay();
    BAbsTime[] candidates = { at(day, s), at(day, f), at(tomorrow, s), at(tomorrow, f) };
    for (BAbsTime c : candidates)
      if (c.isAfter(after)) return c;
    return null;
  }

  @Override
  public String toString(javax.baja.sys.Context cx)
  {
    return getStart().toString(cx) + " - " + getFinish().toString(cx);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private long startMillis() { return millis(getStart()); }

  private long finishMillis()
  {
    long f = millis(getFinish());
    return f == 0 ? DAY : f;
  }

  static long millis(BTime t)
  {
    return t.getHour() * 3600000L + t.getMinute() * 60000L + t.getSecond() * 1000L + t.getMillisecond();
  }

  static long timeOfDay(BAbsTime t)
  {
    return t.getHour() * 3600000L + t.getMinute() * 60000L + t.getSecond() * 1000L + t.getMillisecond();
  }

  /** Midnight at the start of the given time's day, in its time zone. */
  static BAbsTime midnight(BAbsTime t)
  {
    return BAbsTime.make(t.getYear(), t.getMonth(), t.getDay(), 0, 0, 0, 0, t.getTimeZone());
  }

  /** The time of day (millis from midnight; a whole day is the next midnight) on the given day. */
  static BAbsTime at(BAbsTime day, long tod)
  {
    if (tod >= DAY) return day.nextDay();
    int h = (int)(tod / 3600000L), m = (int)(tod / 60000L % 60), s = (int)(tod / 1000L % 60), ms = (int)(tod % 1000L);
    return BAbsTime.make(day.getYear(), day.getMonth(), day.getDay(), h, m, s, ms, day.getTimeZone());
  }

  static final long DAY = 86400000L;
}
