// Stand-in for the BACnet driver's discovered property of an object (a point to add) (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscoveryPoint extends BComponent
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(0, 0), null);
  public static final Property objectName = newProperty(0, "", null);
  public static final Property propertyIdentifier = newProperty(0, "presentValue", null);
  public static final Property propertyId = newProperty(0, 85, null);
  public static final Property index = newProperty(0, "", null);
  public static final Property value = newProperty(0, BString.make(""), null);
  public static final Property description = newProperty(0, "", null);

  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }
  public String getPropertyIdentifier() { return getString(propertyIdentifier); }
  public int getPropertyId() { return getInt(propertyId); }
  public String getIndex() { return getString(index); }
  public int getPropertyArrayIndex() { return getIndex().isEmpty() ? -1 : Integer.parseInt(getIndex()); }
  public BValue getValue() { return get(value); }

  /** True for an object, whose properties are its children. */
  public boolean hasChildren() { return getIndex().isEmpty() && getPropertyIdentifier().equals("presentValue"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscoveryPoint.class);
}

