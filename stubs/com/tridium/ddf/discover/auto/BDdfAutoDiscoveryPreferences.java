// Stand-in for the developer driver framework's automatic discovery preferences
// (com.tridium.ddf.discover.auto): whether discovering needs a job, whether the managers ask for
// the preferences before each job, and the type of the discovered objects (the leaves) a driver's
// subclass names.
package com.tridium.ddf.discover.auto;

import com.tridium.ddf.discover.BDdfDiscoveryPreferences;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfAutoDiscoveryPreferences extends BDdfDiscoveryPreferences
{
  public static final Property doNotAskAgain = newProperty(0, false, null);
  public boolean getDoNotAskAgain() { return getBoolean(doNotAskAgain); }
  public void setDoNotAskAgain(boolean v) { setBoolean(doNotAskAgain, v, null); }

  /** True when discovering runs as a job (the base preferences need none). */
  public boolean getNeedsJob() { return getType() != TYPE; }

  /** The type of the discovered objects; a driver's preferences name theirs. */
  public Type getDiscoveryLeafType() { return null; }

  /** The request that discovers the objects; a driver's preferences make theirs. */
  public com.tridium.ddf.comm.req.BIDdfDiscoverRequest makeDiscoveryRequest() { return null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfAutoDiscoveryPreferences.class);
}
