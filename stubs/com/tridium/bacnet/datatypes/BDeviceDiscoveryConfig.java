// Stand-in for the BACnet driver's device discovery request: the networks to ask and the device id range (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceDiscoveryConfig extends BRequestConfig
{
  public static final Property networks = newProperty(0, new BDiscoveryNetworks(), null);
  public BDiscoveryNetworks getNetworks() { return (BDiscoveryNetworks)get(networks); }
  public void setNetworks(BDiscoveryNetworks v) { set(networks, v, null); }
  public static final Property lowLimit = newProperty(0, 0, null);
  public int getLowLimit() { return getInt(lowLimit); }
  public void setLowLimit(int v) { setInt(lowLimit, v, null); }
  public static final Property highLimit = newProperty(0, 4194303, null);
  public int getHighLimit() { return getInt(highLimit); }
  public void setHighLimit(int v) { setInt(highLimit, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceDiscoveryConfig.class);
}

