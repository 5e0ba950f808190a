// Stand-in for the developer driver toolkit's discovery host (com.tridium.ndriver.discover): a
// component the managers discover under (a network, a point device extension or folder).
package com.tridium.ndriver.discover;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINDiscoveryHost extends BInterface
{
  /** Starts a discovery job with the preferences; the job's ord. */
  BOrd submitDiscoveryJob(BNDiscoveryPreferences prefs);

  BNDiscoveryPreferences getDiscoveryPreferences();

  /** What the discovery finds (the job calls this). */
  BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception;

  Type TYPE = Sys.loadType(BINDiscoveryHost.class);
}
