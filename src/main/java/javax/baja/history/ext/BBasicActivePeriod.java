package javax.baja.history.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BTimeRange;

/**
 * BBasicActivePeriod represents an active period between a specified
 * daysOfWeek duration, and a timeOfDay range of each day for an
 * indefinate period for which the period remains in effect.
 *
 */
public final class BBasicActivePeriod
  extends BActivePeriod
{

////////////////////////////////////////////////////////////////
// Properties 
////////////////////////////////////////////////////////////////  
  
  /** daysOfWeek property */
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);
  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }
  public void setDaysOfWeek(BDaysOfWeekBits v) { set(daysOfWeek, v, null); }
  
  /** timeRange property */
  public static final Property timeRange = newProperty(0, new BTimeRange(), null);
  public BTimeRange getTimeRange() { return (BTimeRange)get(timeRange); }
  public void setTimeRange(BTimeRange v) { set(timeRange, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  /** Type for BBasicActivePeriod */
  public static final Type TYPE = Sys.loadType(BBasicActivePeriod.class);
  
  public BBasicActivePeriod() {}

  public BBasicActivePeriod(BDaysOfWeekBits daysOfWeek, BTimeRange timeRange)
  {
     setDaysOfWeek(daysOfWeek);
     setTimeRange(timeRange);
  }

  /**
   * This needs every weekday and an all-day time range. isNeverActive looks only at the days.
   */
  public boolean isAlwaysActive() { return getDaysOfWeek().isEveryDay() && getTimeRange().isAllDay(); }
  public boolean isNeverActive()  { return getDaysOfWeek().isEmpty(); }
  
  public BAbsTime getActiveStart(BAbsTime timestamp)
  {
    if (!isActive(timestamp)) return null;
    if (isAlwaysActive())
      return BAbsTime.make(timestamp, BTime.make(0,0,0,0));

    return BAbsTime.make(timestamp, getTimeRange().getStartTime());
  }
  
  public BAbsTime getActiveEnd(BAbsTime timestamp)
  {
    if (!isActive(timestamp)) return null;
    // An always-active period has no end, so null is returned instead of a time.
    if (isAlwaysActive()) return null;

    BTime endTime = getTimeRange().getEndTime();
    // An end of 00:00 means midnight after the start day, so the end moves to the next day.
    if (endTime.getTimeOfDayMillis() == 0) timestamp = timestamp.nextDay();
    
    return BAbsTime.make(timestamp, endTime);
  }
  
  /**
   * This returns today's start only when the timestamp is before it. Otherwise it scans later days
   * for the next included weekday. The scan ends because isNeverActive has excluded empty day
   * sets.
   */
  public BAbsTime getNextActive(BAbsTime timestamp)
  {
    if (isAlwaysActive()) return null;
    if (isNeverActive()) return null;

    BDaysOfWeekBits daysOfWeek = getDaysOfWeek();
    BTimeRange timeRange = getTimeRange();
    
    //next active time for giving day of the week
    if (getDaysOfWeek().includes(timestamp) &&
        BTime.make(timestamp).isBefore(timeRange.getStartTime()))
      return BAbsTime.make(timestamp, timeRange.getStartTime());
    
    //otherwise look in future days of the week
    BAbsTime day = timestamp.nextDay();
    while(!daysOfWeek.includes(day.getWeekday())) day = day.nextDay();
    return BAbsTime.make(day, timeRange.getStartTime());
  }
  
  public BAbsTime getNextInactive(BAbsTime timestamp)
  {
    if (isAlwaysActive()) return null;
    if (isNeverActive()) return null;

    BDaysOfWeekBits daysOfWeek = getDaysOfWeek();
    BTimeRange timeRange = getTimeRange();
    
    //next inactive time for given day of the week
    if (daysOfWeek.includes(timestamp))
    {
      long endMillis = timeRange.getEndTime().getTimeOfDayMillis();
      //if ends at midnight return end of this period
      if (endMillis == 0) return BAbsTime.make(timestamp.nextDay(), timeRange.getEndTime());
      //determine if time non-inclusive before end
      long timeMillis = timestamp.getTimeOfDayMillis();
      // The comparison is strict, so a timestamp exactly at the end time moves to a later day.
      if (timeMillis < endMillis) return BAbsTime.make(timestamp, timeRange.getEndTime());
    }
    
    //otherwise look in the future for active period
    BAbsTime day = timestamp.nextDay();
    while(!daysOfWeek.includes(day.getWeekday())) day = day.nextDay();
    BTime endTime = timeRange.getEndTime();
    // An end of 00:00 on the found day falls at the next midnight.
    if (endTime.getTimeOfDayMillis() == 0) day = day.nextDay();
    
    return BAbsTime.make(day, timeRange.getEndTime());
  }
  
  public boolean isActive(BAbsTime timestamp)
  {
    //daysOfWeek inclusion check
    if (!getDaysOfWeek().includes(timestamp.getWeekday())) return false;
    
    //timeRange inclusion check
    if (getTimeRange().getStartTime().isAfter(getTimeRange().getEndTime()))
    {
      BTimeRange invalidRange = new BTimeRange(getTimeRange().getEndTime(), getTimeRange().getStartTime());
      if (invalidRange.includes(timestamp)) return false;
    }
    else
      if (!getTimeRange().includes(timestamp)) return false;
    
    //success
    return true;
  }
  
}
