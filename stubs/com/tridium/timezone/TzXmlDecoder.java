// Stand-in for the framework's time zone module (com.tridium.timezone): reads a zone from its XML
// element: <zone id= utcOffset= dstAdjustment=> with <dstStart .../> and <dstEnd .../> rules
// (attributes month, dayMode, day, week, weekday, time "hh:mm", timeMode). A zone id the database
// knows gives that zone unless the element's own rules are asked for.
package com.tridium.timezone;

import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;
import javax.baja.timezone.TimeZoneDatabase;
import javax.baja.xml.XElem;

public final class TzXmlDecoder
{
  private TzXmlDecoder() {}

  public static BTimeZone getTimeZone(XElem zone, boolean useElementRules)
  {
    String id = zone.get("id");
    if (!useElementRules && TimeZoneDatabase.isZoneIdSupported(id) && zone.get("utcOffset", null) == null) return BTimeZone.getTimeZone(id);
    int offset = zone.geti("utcOffset", 0), dst = zone.geti("dstAdjustment", 0);
    return BTimeZone.makeIgnoringCache(id, id, id, id, id, offset, dst, rule(zone.elem("dstStart")), rule(zone.elem("dstEnd")));
  }

  private static DstRule rule(XElem e)
  {
    if (e == null) return null;
    String[] t = e.get("time", "0:00").split(":");
    String wd = e.get("weekday", null);
    return new DstRule(BMonth.make(e.geti("month", 0)), e.geti("dayMode", 0), e.geti("day", 1), e.geti("week", 0),
      wd == null ? null : BWeekday.make(Integer.parseInt(wd)), BTime.make(Integer.parseInt(t[0]), Integer.parseInt(t[1])), e.geti("timeMode", 0));
  }
}
