// Stand-in for the BACnet driver's change device id request: old and new ids (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BChangeDeviceIdConfig extends BRequestConfig
{
  public static final Property changes = newProperty(0, "", null);
  public String getChanges() { return getString(changes); }
  public void setChanges(String v) { setString(changes, v, null); }
  public void addChange(javax.baja.bacnet.datatypes.BBacnetObjectIdentifier from, javax.baja.bacnet.datatypes.BBacnetObjectIdentifier to)
  {
    setChanges(getChanges() + (getChanges().isEmpty() ? "" : ";") + from + ">" + to);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChangeDeviceIdConfig.class);
}

