// Stand-in for the framework core (javax.baja.util.BAbsTimeRange): a range of absolute times from a
// start to an end.
package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAbsTimeRange extends BStruct
{
  public static final Property startTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property endTime = newProperty(0, BAbsTime.NULL, null);

  public static BAbsTimeRange make(BAbsTime start, BAbsTime end)
  {
    BAbsTimeRange r = new BAbsTimeRange();
    r.setStartTime(start);
    r.setEndTime(end);
    return r;
  }

  public BAbsTimeRange() {}

  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime, v == null ? BAbsTime.NULL : v, null); }
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime, v == null ? BAbsTime.NULL : v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeRange.class);
}
