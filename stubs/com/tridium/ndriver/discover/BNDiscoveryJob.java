// Stand-in for the developer driver toolkit's discovery job (com.tridium.ndriver.discover): asks its
// host for the discovery objects and keeps them as its children, named d0, d1, ...
package com.tridium.ndriver.discover;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNDiscoveryJob extends BSimpleJob
{
  public BNDiscoveryJob() {}

  public BNDiscoveryJob(BINDiscoveryHost host, BNDiscoveryPreferences prefs)
  {
    this.host = host;
    this.prefs = prefs;
  }

  public void run(Context cx) throws Exception
  {
    BINDiscoveryObject[] found = host.getDiscoveryObjects(prefs);
    for (int i = 0; i < found.length; i++) add("d" + i, (BValue)found[i]);
    log().message("found " + found.length);
  }

  public void setDiscoveryPreferences(BNDiscoveryPreferences prefs) { this.prefs = prefs; }

  /** What the job found. */
  public BINDiscoveryObject[] getDiscovered() { return getChildren(BINDiscoveryObject.class); }

  /** The top-level objects found (the roots of the learn tree). */
  public BINDiscoveryObject[] getRootDiscoveryObjects() { return getDiscovered(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDiscoveryJob.class);

  private BINDiscoveryHost host;
  private BNDiscoveryPreferences prefs;
}
