/*
 * Edits a BBacnetTime through four separate sub-fields for hour, minute, second and hundredth. The
 * constructor builds each sub-field, keeps a typed reference to it, and also puts it in the
 * inherited fields array. Loading copies each time component into its sub-field with set. Saving
 * builds a new BBacnetTime from the sub-fields' value members.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BacnetTimeFE.
 */

public class BBacnetTimeFE
  extends BMultiWildcardableFieldFE
{

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

    /** Get the type for this instance. */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBacnetTimeFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBacnetTimeFE()
  {
    // Each sub-field is assigned to its typed member and stored in the inherited array at once, so
    // the load and save code and the superclass see the same objects.
    this.fields = new WCField[] {
      hour   = new HourField(),
      minute = new MinuteField(),
      second = new SecondField(),
      hundredth = new HundredthField()
    };
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private HourField    hour;
  private MinuteField  minute;
  private SecondField  second;
  private HundredthField  hundredth;

////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    BBacnetTime time = (BBacnetTime) value;

    // Components are copied one to one; the sub-fields' set methods decide how each number is
    // shown.
    hour.set(time.getHour());
    minute.set(time.getMinute());
    second.set(time.getSecond());
    hundredth.set(time.getHundredth());
  }


  protected BObject doSaveValue(BObject value, Context cx)
  {
    // The passed value is ignored, and a new time is made from the four current sub-field values
    // in hour, minute, second, hundredth order.
    return BBacnetTime.make(hour.value,
      minute.value,
      second.value,
      hundredth.value);
  }

}
