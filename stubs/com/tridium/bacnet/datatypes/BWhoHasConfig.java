// Stand-in for the BACnet driver's Who-Has request: the object asked for and the networks (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWhoHasConfig extends BRequestConfig
{
  public static final Property networks = newProperty(0, new BDiscoveryNetworks(), null);
  public BDiscoveryNetworks getNetworks() { return (BDiscoveryNetworks)get(networks); }
  public void setNetworks(BDiscoveryNetworks v) { set(networks, v, null); }
  public static final Property objectName = newProperty(0, "", null);
  public String getObjectName() { return getString(objectName); }
  public void setObjectName(String v) { setString(objectName, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWhoHasConfig.class);
}

