/*
 * Makes a schedule effective for one calendar year, held in the year property. isEffective
 * compares a time's year with that property unless the always-effective flag is set; nextEvent
 * returns the instant that answer next changes, in the caller's time zone.
 */
package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Schedule that is effective during a single year.
 *
 */
public class BYearSchedule 
  extends BAbstractSchedule
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public int getYear() { return getInt(year); }
  public void setYear(int v) { setInt(year, v, null); }

  /**
   * The year property.
   * The year in which this schedule is effective.
   */
  public static final Property year = newProperty(268435456, 2000, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BYearSchedule.class);

////////////////////////////////////////////////////////////////
// Construction/Initialization
////////////////////////////////////////////////////////////////

  /**
   * Constructor sets the default 
   * year of: 2000.
   */
  public BYearSchedule() {}
  
  /**
   * Convenience factory.
   */
  public BYearSchedule initYear(int yr) { return initYear(yr, null); }
  
  /**
   * Convenience factory.
   */
  public BYearSchedule initYear(int yr, Context cx)
  {
    set(year, BInteger.make(yr), cx);
    return this;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  @Override
  public boolean isEffective(BAbsTime at)
  {
    // The always-effective flag overrides the year, so every time is effective.
    if (getAlwaysEffective()) return true;
    return getYear() == at.getYear();
  }

  @Override
  public BAbsTime nextEvent(BAbsTime at)
  {
    // With the flag set, effectiveness never changes, so there is no next event.
    if (getAlwaysEffective()) return null;
    int parmYear = at.getYear();
    int myYear = getYear();
    // Times after the schedule year stay ineffective forever, so there is no next event.
    if (parmYear > myYear) return null;
    // Before the year, the next change is its start: a time in 2023 with year 2025 gives midnight
    // on January 1, 2025.
    if (parmYear < myYear) return BAbsTime.make(myYear, BMonth.january, 1, 0, 0, 0, 0, at.getTimeZone());
    // Within the year, the change is when it ends: year 2025 yields midnight on January 1, 2026.
    myYear += 1;

    return BAbsTime.make(myYear, BMonth.january, 1, 0, 0, 0, 0, at.getTimeZone());
  }  
}
