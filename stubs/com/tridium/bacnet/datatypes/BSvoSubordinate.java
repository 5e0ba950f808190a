// Stand-in for the BACnet driver's structured view subordinate: a referenced object and its annotation (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.bacnet.datatypes.BBacnetDeviceObjectReference;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSvoSubordinate extends BStruct
{
  public static final Property reference = newProperty(0, new BBacnetDeviceObjectReference(), null);
  public static final Property annotation = newProperty(0, "", null);

  public BSvoSubordinate() {}
  public BSvoSubordinate(BBacnetDeviceObjectReference ref, String annotation)
  {
    set(reference, ref, null);
    setString(BSvoSubordinate.annotation, annotation, null);
  }

  public BBacnetDeviceObjectReference getReference() { return (BBacnetDeviceObjectReference)get(reference); }
  public String getAnnotation() { return getString(annotation); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSvoSubordinate.class);
}

