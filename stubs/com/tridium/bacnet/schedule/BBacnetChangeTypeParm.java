// Stand-in for the BACnet driver's change type parameters of a schedule export: the new data type and values, and what changed (com.tridium.bacnet.schedule).
package com.tridium.bacnet.schedule;

import javax.baja.bacnet.datatypes.BBacnetAny;
import javax.baja.bacnet.datatypes.BBacnetListOf;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetChangeTypeParm extends BStruct
{
  public static final Property dataType = newProperty(0, "Real", null);
  public String getDataType() { return getString(dataType); }
  public void setDataType(String v) { setString(dataType, v, null); }

  public static final Property supervisorOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getSupervisorOrd() { return (BOrd)get(supervisorOrd); }
  public void setSupervisorOrd(BOrd v) { set(supervisorOrd, v, null); }

  public static final Property scheduleDefault = newProperty(0, new BBacnetAny(), null);
  public BBacnetAny getScheduleDefault() { return (BBacnetAny)get(scheduleDefault); }

  public static final Property listOfObjectPropertyRefs = newProperty(0, new BBacnetListOf(), null);
  public BBacnetListOf getListOfObjectPropertyRefs() { return (BBacnetListOf)get(listOfObjectPropertyRefs); }

  public static final Property hasWeeklySchedule = newProperty(0, false, null);
  public boolean getHasWeeklySchedule() { return getBoolean(hasWeeklySchedule); }
  public static final Property weeklySchedule = newProperty(0, new BComponent(), null);
  public BComponent getWeeklySchedule() { return (BComponent)get(weeklySchedule); }

  public static final Property hasExceptionSchedule = newProperty(0, false, null);
  public boolean getHasExceptionSchedule() { return getBoolean(hasExceptionSchedule); }
  public static final Property exceptionSchedule = newProperty(0, new BComponent(), null);
  public BComponent getExceptionSchedule() { return (BComponent)get(exceptionSchedule); }

  public static final Property typeChanged = newProperty(0, false, null);
  public void setTypeChanged(boolean v) { setBoolean(typeChanged, v, null); }
  public static final Property superChanged = newProperty(0, false, null);
  public void setSuperChanged(boolean v) { setBoolean(superChanged, v, null); }
  public static final Property oprChanged = newProperty(0, false, null);
  public void setOprChanged(boolean v) { setBoolean(oprChanged, v, null); }
  public static final Property schedDefChanged = newProperty(0, false, null);
  public void setSchedDefChanged(boolean v) { setBoolean(schedDefChanged, v, null); }
  public static final Property weeklyChanged = newProperty(0, false, null);
  public void setWeeklyChanged(boolean v) { setBoolean(weeklyChanged, v, null); }
  public static final Property exceptionChanged = newProperty(0, false, null);
  public void setExceptionChanged(boolean v) { setBoolean(exceptionChanged, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetChangeTypeParm.class);
}

