// Stand-in for the developer driver framework's discovery host (com.tridium.ddf.discover): the
// network (devices) or point device extension (points) that runs a discovery job and keeps what it
// found in its discovery folder.
package com.tridium.ddf.discover;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public interface BIDdfDiscoveryHost extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfDiscoveryHost.class);

  BDdfDiscoveryPreferences getDiscoveryPreferences();
  BFolder getDiscoveryFolder();
  /** Submits the discovery job with the preferences; its ord. */
  BOrd submitDiscoveryJob(BDdfDiscoveryPreferences prefs);
}
