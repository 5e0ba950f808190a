// Stand-in for the BACnet driver's calendar entry: a date, a date range or a week-and-day (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetCalendarEntry extends BStruct
{
  public static final Property date = newProperty(0, BBacnetDate.DEFAULT, null);
  public static final Property dateRange = newProperty(0, "", null);
  public static final Property weekNDay = newProperty(0, "", null);
  public static final Property choice = newProperty(0, 0, null);

  public BBacnetDate getDate() { return (BBacnetDate)get(date); }
  public BValue getDateRange() { return get(dateRange); }
  public BValue getWeekNDay() { return get(weekNDay); }
  /** 0 a date, 1 a date range, 2 a week-and-day. */
  public int getChoice() { return getInt(choice); }

  public BValue getCalendarEntry() { return getChoice() == 0 ? getDate() : getChoice() == 1 ? getDateRange() : getWeekNDay(); }

  public void setCalendarEntry(BValue v, Context cx)
  {
    if (v instanceof BBacnetDate) { set(date, v, cx); setInt(choice, 0, cx); }
    else if (getChoice() == 1) set(dateRange, v, cx);
    else { set(weekNDay, v, cx); setInt(choice, 2, cx); }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetCalendarEntry.class);
}

