// Stand-in for the developer driver toolkit's point device extension (com.tridium.ndriver.point):
// a device's points, and the host of point discovery (the driver lists what it finds).
package com.tridium.ndriver.point;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;

public abstract class BNPointDeviceExt extends BPointDeviceExt implements BINDiscoveryHost
{
  public static final Property discoveryPreferences = newProperty(0, new BNDiscoveryPreferences(), null);
  public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
  public void setDiscoveryPreferences(BNDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  /** Starts a discovery job with the preferences; the job's ord. */
  public static final javax.baja.sys.Action submitDiscoveryJob = newAction(0, new BNDiscoveryPreferences(), null);
  public BOrd submitDiscoveryJob(BNDiscoveryPreferences prefs) { return (BOrd)invoke(submitDiscoveryJob, prefs, null); }

  public BOrd doSubmitDiscoveryJob(BNDiscoveryPreferences prefs)
  {
    return new BNDiscoveryJob(this, prefs).submit(null);
  }

  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception
  {
    return new BINDiscoveryObject[0];
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointDeviceExt.class);
}
