// Stand-in for the developer driver framework's point device extension
// (com.tridium.ddf.BDdfPointDeviceExt): the points of a device of a driver built on the framework;
// it hosts the point discovery.
package com.tridium.ddf;

import com.tridium.ddf.discover.BDdfDiscoveryJob;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public abstract class BDdfPointDeviceExt extends BPointDeviceExt implements BIDdfDiscoveryHost, IDdfFacetConst
{
  public static final Property discoveryPreferences = newProperty(0, new BDdfAutoDiscoveryPreferences(), null);
  public BDdfDiscoveryPreferences getDiscoveryPreferences() { return (BDdfDiscoveryPreferences)get(discoveryPreferences); }
  public void setDiscoveryPreferences(BDdfDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  public static final Property discovered = newProperty(Flags.HIDDEN, new BFolder(), null);
  public BFolder getDiscoveryFolder() { return (BFolder)get(discovered); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPointDeviceExt.class);

  public BOrd submitDiscoveryJob(BDdfDiscoveryPreferences prefs)
  {
    setDiscoveryPreferences((BDdfDiscoveryPreferences)prefs.newCopy());
    return new BDdfDiscoveryJob(this, prefs).submit(null);
  }
}
