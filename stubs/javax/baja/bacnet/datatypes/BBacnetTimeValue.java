// Stand-in for the BACnet driver's time and value of a schedule entry (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetTimeValue extends javax.baja.sys.BComponent
{
  public static final Property time = newProperty(0, BBacnetTime.DEFAULT, null);
  public BBacnetTime getTime() { return (BBacnetTime)get(time); }
  public static final Property value = newProperty(0, new BBacnetAny(), null);
  public BBacnetAny getValue() { return (BBacnetAny)get(value); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetTimeValue.class);
}

