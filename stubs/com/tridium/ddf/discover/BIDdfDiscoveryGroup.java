// Stand-in for the developer driver framework's discovered group (com.tridium.ddf.discover): a
// discovered object that holds other discovered objects.
package com.tridium.ddf.discover;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfDiscoveryGroup extends BIDdfDiscoveryObject
{
  Type TYPE = Sys.loadType(BIDdfDiscoveryGroup.class);
}
