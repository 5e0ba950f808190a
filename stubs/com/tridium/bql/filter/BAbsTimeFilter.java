// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BAbsTimeFilter): a time range
// filter on an absolute-time column: a dynamic time range kind, or a fixed range whose start and end
// are each switched on or off.
package com.tridium.bql.filter;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAbsTimeFilter extends BStruct
{
  public static final Property timeRangeType = newProperty(0, BDynamicTimeRangeType.allTime, null);
  public BDynamicTimeRangeType getTimeRangeType() { return (BDynamicTimeRangeType)get(timeRangeType); }
  public void setTimeRangeType(BDynamicTimeRangeType v) { set(timeRangeType, v, null); }

  public static final Property startTime = newProperty(0, BAbsTime.DEFAULT, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

  public static final Property endTime = newProperty(0, BAbsTime.DEFAULT, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

  public static final Property minEnabled = newProperty(0, false, null);
  public boolean getMinEnabled() { return getBoolean(minEnabled); }
  public void setMinEnabled(boolean v) { setBoolean(minEnabled, v, null); }

  public static final Property maxEnabled = newProperty(0, false, null);
  public boolean getMaxEnabled() { return getBoolean(maxEnabled); }
  public void setMaxEnabled(boolean v) { setBoolean(maxEnabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFilter.class);

  /** Takes the range: its kind, and for a fixed range its start and end (switched on when set). */
  public void initFromDynamicTimeRange(BDynamicTimeRange range)
  {
    setTimeRangeType(range.getRangeType());
    if (range.getRangeType() == BDynamicTimeRangeType.timeRange)
    {
      setStartTime(range.getFixedStartTime());
      setEndTime(range.getFixedEndTime());
      setMinEnabled(!range.getFixedStartTime().isNull());
      setMaxEnabled(!range.getFixedEndTime().isNull());
    }
    init((Context)null);
  }

  /** The filter's range: its kind, or the fixed range of the switched-on ends. */
  public BDynamicTimeRange getDynamicTimeRange()
  {
    if (getTimeRangeType() != BDynamicTimeRangeType.timeRange) return BDynamicTimeRange.make(getTimeRangeType());
    return BDynamicTimeRange.make(getMinEnabled() ? getStartTime() : BAbsTime.NULL, getMaxEnabled() ? getEndTime() : BAbsTime.NULL);
  }

  /** Works the start and end out from the range as of now. */
  public void init(Context cx)
  {
    BAbsTime now = BAbsTime.now();
    BDynamicTimeRange r = getDynamicTimeRange();
    from = r.getStartTime(now);
    to = r.getEndTime(now);
  }

  /** The BQL predicate on the column: from <= column < to (a null end is open). */
  public String getPredicate(String column)
  {
    init((Context)null);
    StringBuilder s = new StringBuilder();
    if (from != null && !from.isNull()) s.append(column).append(" >= '").append(from.encodeToString()).append('\'');
    if (to != null && !to.isNull())
    {
      if (s.length() > 0) s.append(" and ");
      s.append(column).append(" < '").append(to.encodeToString()).append('\'');
    }
    return s.toString();
  }

  /** Whether the time lies in the range. */
  public boolean accept(BValue value)
  {
    init((Context)null);
    if (!(value instanceof BAbsTime)) return false;
    long t = ((BAbsTime) value).getMillis();
    return (from == null || from.isNull() || t >= from.getMillis()) && (to == null || to.isNull() || t < to.getMillis());
  }

  private BAbsTime from, to;
}
