// Stand-in for the query library's dynamic time range (com.tridium.bql.util): a named range of
// time relative to now ("allTime", "today", ...), kept as its name.
package com.tridium.bql.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDynamicTimeRange extends BSimple
{
  public static final BDynamicTimeRange DEFAULT = new BDynamicTimeRange("allTime");

  public static final BDynamicTimeRange TODAY = new BDynamicTimeRange("today");

  public static BDynamicTimeRange make(String name) { return new BDynamicTimeRange(name); }
  public static BDynamicTimeRange make(BDynamicTimeRangeType type) { return new BDynamicTimeRange(type.getTag()); }

  public BDynamicTimeRangeType getRangeType() { return BDynamicTimeRangeType.make(name); }
  /** The fixed start of a "timeRange" (NULL when open or relative). */
  public javax.baja.sys.BAbsTime getFixedStartTime() { return start == null ? javax.baja.sys.BAbsTime.NULL : start; }
  public javax.baja.sys.BAbsTime getFixedEndTime() { return end == null ? javax.baja.sys.BAbsTime.NULL : end; }
  /** The start for the current time, the relative periods taken in the given zone. */
  public javax.baja.sys.BAbsTime getStartTime(javax.baja.sys.BAbsTime now, javax.baja.timezone.BTimeZone zone)
  {
    return getStartTime(zone == null ? now : javax.baja.sys.BAbsTime.make(now.getMillis(), zone));
  }
  public javax.baja.sys.BAbsTime getEndTime(javax.baja.sys.BAbsTime now, javax.baja.timezone.BTimeZone zone)
  {
    return getEndTime(zone == null ? now : javax.baja.sys.BAbsTime.make(now.getMillis(), zone));
  }
  /** The history ord query of the range: "period=<name>", a fixed range adds ";start=" and ";end=". */
  public String toOrdParams()
  {
    StringBuilder s = new StringBuilder("period=").append(name);
    if (start != null && !start.isNull()) s.append(";start=").append(start.encodeToString());
    if (end != null && !end.isNull()) s.append(";end=").append(end.encodeToString());
    return s.toString();
  }

  private BDynamicTimeRange(String name) { this.name = name; }

  /** A fixed range ("timeRange"); a NULL bound is open. */
  public static BDynamicTimeRange make(javax.baja.sys.BAbsTime start, javax.baja.sys.BAbsTime end)
  {
    BDynamicTimeRange r = new BDynamicTimeRange("timeRange");
    r.start = start;
    r.end = end;
    return r;
  }

  /** The start of the range for the current time (BAbsTime.NULL when open). */
  public javax.baja.sys.BAbsTime getStartTime(javax.baja.sys.BAbsTime now)
  {
    if (name.equals("timeRange")) return start == null ? javax.baja.sys.BAbsTime.NULL : start;
    javax.baja.sys.BAbsTime midnight = now.timeOfDay(0, 0, 0, 0);
    switch (name)
    {
      case "allTime": return javax.baja.sys.BAbsTime.NULL;
      case "today": return midnight;
      case "yesterday": return midnight.prevDay();
      case "last24Hours": return now.subtract(javax.baja.sys.BRelTime.DAY);
      case "last7Days": return midnight.subtract(javax.baja.sys.BRelTime.makeDays(6));
      case "monthToDate": return javax.baja.sys.BAbsTime.make(now.getYear(), now.getMonth(), 1);
      case "yearToDate": return javax.baja.sys.BAbsTime.make(now.getYear(), javax.baja.sys.BMonth.make(0), 1);
      default: throw new IllegalArgumentException("Unknown time range: " + name);
    }
  }

  /** The end of the range for the current time (BAbsTime.NULL when open). */
  public javax.baja.sys.BAbsTime getEndTime(javax.baja.sys.BAbsTime now)
  {
    if (name.equals("timeRange")) return end == null ? javax.baja.sys.BAbsTime.NULL : end;
    switch (name)
    {
      case "allTime": return javax.baja.sys.BAbsTime.NULL;
      case "yesterday": return now.timeOfDay(0, 0, 0, 0);
      default: getStartTime(now); return now;
    }
  }

  public String getName() { return name; }

  /** The name; a fixed range adds its bounds: "timeRange;<start>;<end>" (an open bound is empty). */
  public String encodeToString()
  {
    if (!name.equals("timeRange")) return name;
    return name + ";" + (start == null || start.isNull() ? "" : start.encodeToString()) + ";" + (end == null || end.isNull() ? "" : end.encodeToString());
  }
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    String[] p = s.trim().split(";", -1);
    if (!p[0].equals("timeRange") || p.length < 3) return make(p[0]);
    return make(p[1].isEmpty() ? null : (javax.baja.sys.BAbsTime)javax.baja.sys.BAbsTime.DEFAULT.decodeFromString(p[1]),
                p[2].isEmpty() ? null : (javax.baja.sys.BAbsTime)javax.baja.sys.BAbsTime.DEFAULT.decodeFromString(p[2]));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRange.class);

  private final String name;
  private javax.baja.sys.BAbsTime start, end;
}
