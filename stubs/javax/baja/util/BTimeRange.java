// Stand-in for the framework utilities (javax.baja.util): a range of the time of day, start inclusive,
// end exclusive; equal start and end take the whole day, a start after the end wraps past midnight.
package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTimeRange extends BStruct
{
  public static final Property startTime = newProperty(0, BTime.MIDNIGHT, null);
  public static final Property endTime = newProperty(0, BTime.MIDNIGHT, null);

  public BTime getStartTime() { return (BTime)get(startTime); }
  public void setStartTime(BTime v) { set(startTime, v, null); }
  public BTime getEndTime() { return (BTime)get(endTime); }
  public void setEndTime(BTime v) { set(endTime, v, null); }

  public BTimeRange() {}
  public BTimeRange(BTime start, BTime end) { setStartTime(start); setEndTime(end); }

  /** True if the range covers the whole day (start equals end). */
  public boolean isAllDay() { return getStartTime().getTimeOfDayMillis() == getEndTime().getTimeOfDayMillis(); }

  public boolean includes(BAbsTime time)
  {
    int t = time.getTimeOfDayMillis();
    int s = getStartTime().getTimeOfDayMillis();
    int e = getEndTime().getTimeOfDayMillis();
    if (s == e) return true;
    if (s < e) return t >= s && t < e;
    return t >= s || t < e;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeRange.class);
}
