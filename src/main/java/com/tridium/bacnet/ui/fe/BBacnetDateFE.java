/*
 * Edits a BBacnetDate through four wildcardable fields (year, month, day, weekday) from
 * BMultiWildcardableFieldFE, assigned to the inherited fields array. Loading copies each part of
 * the date into its field, and saving builds a new date from the field values, adjusting month and
 * year numbering in between.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetDate;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BacnetDateFE
 */
public class BBacnetDateFE
 extends BMultiWildcardableFieldFE
{



///////////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////////

  /*-
  class BacnetDateFE extends BMultiWildcardableFieldFE
  {
  }
  -*/
/*-begin-BacnetDateFE-*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDateFE.class);

/*-end-BacnetDateFE-*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBacnetDateFE()
  {
    // Each field also goes into its own member, so load and save can reach it directly instead of
    // indexing the array.
    fields = new BMultiWildcardableFieldFE.WCField[] {
      year = new BMultiWildcardableFieldFE.YearField(),
      month = new BMultiWildcardableFieldFE.MonthField(),
      day = new BMultiWildcardableFieldFE.DayField(),
      weekday = new BMultiWildcardableFieldFE.WeekdayField(),
    };
  }

////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    BBacnetDate t = (BBacnetDate)value;
    year.set(t.getYear());
    // The month field is zero-based: a BBacnetDate month of 1 loads as 0, and doSaveValue adds the
    // 1 back.
    month.set(t.getMonth()-1);
    day.set(t.getDayOfMonth());
    weekday.set(t.getDayOfWeek());
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    int wd = weekday.value;
    // A weekday field value of 0 is changed to 7 before the date is built.
    if (wd == 0)
    { wd = 7; }
    // The year field holds the full year, but make takes it offset by 1900, so a field value of
    // 2000 passes 100.
    return BBacnetDate.make(year.value-1900, month.value+1, day.value, wd);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BMultiWildcardableFieldFE.YearField year;
  private BMultiWildcardableFieldFE.MonthField month;
  private BMultiWildcardableFieldFE.DayField day;
  private BMultiWildcardableFieldFE.WeekdayField weekday;

}
