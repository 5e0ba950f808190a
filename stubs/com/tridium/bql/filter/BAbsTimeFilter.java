// Stand-in for the framework's BQL filters (com.tridium.bql.filter.BAbsTimeFilter): a time range
// filter on an absolute-time column, set from a dynamic time range.
package com.tridium.bql.filter;

import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAbsTimeFilter extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFilter.class);

  /** Takes the range's start and end as of now. */
  public void initFromDynamicTimeRange(BDynamicTimeRange range)
  {
    this.range = range;
    init(null);
  }

  /** Works the start and end out again from the dynamic range (if one was given) as of now. */
  public void init(Context cx)
  {
    if (range == null) return;
    BAbsTime now = BAbsTime.now();
    from = range.getStartTime(now);
    to = range.getEndTime(now);
  }

  /** The BQL predicate on the column: from <= column < to (a null end is open). */
  public String getPredicate(String column)
  {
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
    if (!(value instanceof BAbsTime)) return false;
    long t = ((BAbsTime) value).getMillis();
    return (from == null || from.isNull() || t >= from.getMillis()) && (to == null || to.isNull() || t < to.getMillis());
  }

  private BDynamicTimeRange range;
  private BAbsTime from, to;
}
