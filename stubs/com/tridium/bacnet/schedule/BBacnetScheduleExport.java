// Stand-in for the BACnet driver's schedule export: a station schedule served as a BACnet schedule object (com.tridium.bacnet.schedule).
package com.tridium.bacnet.schedule;

import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetScheduleExport extends BComponent
{
  public static final Property supervisorOrd = newProperty(0, BOrd.NULL, null);
  /** The application tag name of the schedule's value ("Real", "Enumerated", ...). */
  public static final Property dataType = newProperty(0, "Real", null);

  public String getDataType() { return getString(dataType); }

  /** The station schedule exported. */
  public BAbstractSchedule getSupervisor()
  {
    BOrd o = (BOrd)get(supervisorOrd);
    return o.isNull() ? null : (BAbstractSchedule)o.get(this);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetScheduleExport.class);
}

