// Stand-in for the developer driver toolkit's discovery icon (com.tridium.ndriver.discover): a
// discovery object that shows an icon of its own in the managers.
package com.tridium.ndriver.discover;

import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINDiscoveryIcon extends BInterface
{
  BIcon getDiscoveryIcon();

  Type TYPE = Sys.loadType(BINDiscoveryIcon.class);
}
