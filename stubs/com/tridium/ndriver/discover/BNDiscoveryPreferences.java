// Stand-in for the developer driver toolkit's discovery preferences (com.tridium.ndriver.discover):
// the settings of one discovery, and the type of leaf it finds.
package com.tridium.ndriver.discover;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNDiscoveryPreferences extends BStruct
{
  /** The leaf type the discovery finds; null when not known. */
  public Type getDiscoveryLeafType() { return null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDiscoveryPreferences.class);
}
