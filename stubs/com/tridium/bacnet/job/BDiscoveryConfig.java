// Stand-in for the BACnet driver's discovered object of a device (for the config manager) (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.sys.BComponent;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscoveryConfig extends BComponent
{
  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(0, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }
  public static final Property objectName = newProperty(0, "", null);
  public String getObjectName() { return getString(objectName); }
  public void setObjectName(String v) { setString(objectName, v, null); }
  public static final Property value = newProperty(0, "", null);
  public String getValue() { return getString(value); }
  public void setValue(String v) { setString(value, v, null); }
  public static final Property description = newProperty(0, "", null);
  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }
  public static final Property typeSpecs = newProperty(0, "", null);
  public String getTypeSpecs() { return getString(typeSpecs); }
  public void setTypeSpecs(String v) { setString(typeSpecs, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscoveryConfig.class);
}

