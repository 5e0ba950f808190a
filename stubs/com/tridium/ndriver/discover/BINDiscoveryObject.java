// Stand-in for the developer driver toolkit's discovery object (com.tridium.ndriver.discover): one
// item (a leaf or a group of leaves) a discovery job found.
package com.tridium.ndriver.discover;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINDiscoveryObject extends BInterface
{
  Type TYPE = Sys.loadType(BINDiscoveryObject.class);
}
