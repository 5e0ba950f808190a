// Stand-in for the BACnet driver's the networks a discovery asks: all, or a list of network numbers (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscoveryNetworks extends BStruct
{
  public static final Property all = newProperty(0, true, null);
  public boolean getAll() { return getBoolean(all); }
  public void setAll(boolean v) { setBoolean(all, v, null); }
  public static final Property numbers = newProperty(0, "", null);
  public String getNumbers() { return getString(numbers); }
  public void setNumbers(String v) { setString(numbers, v, null); }
  public static BDiscoveryNetworks make(boolean all, int[] numbers)
  {
    BDiscoveryNetworks n = new BDiscoveryNetworks();
    n.setAll(all);
    n.setNumbers(com.tridium.driver.util.StringUtil.toString(numbers));
    return n;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscoveryNetworks.class);
}

