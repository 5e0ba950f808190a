// Stand-in for the developer driver framework's discovered object
// (com.tridium.ddf.discover.BIDdfDiscoveryObject): a row of a discovery, a leaf or a group of leaves.
package com.tridium.ddf.discover;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfDiscoveryObject extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfDiscoveryObject.class);
}
