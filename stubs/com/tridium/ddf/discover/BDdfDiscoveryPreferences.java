// Stand-in for the developer driver framework's discovery preferences
// (com.tridium.ddf.discover.BDdfDiscoveryPreferences): the settings of a discovery job.
package com.tridium.ddf.discover;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfDiscoveryPreferences extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDiscoveryPreferences.class);
}
