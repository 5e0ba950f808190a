// Stand-in for the developer driver framework's discovery job (com.tridium.ddf.discover): empties
// the host's discovery folder, then sends the discovery request the preferences make (if any)
// through the host's communicator; the request hands what it finds to the job (IDdfDiscoverer),
// which puts it in the discovery folder.
package com.tridium.ddf.discover;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BDdfDiscoveryJob extends BSimpleJob implements IDdfDiscoverer
{
  public BDdfDiscoveryJob() {}

  public BDdfDiscoveryJob(BIDdfDiscoveryHost host, BDdfDiscoveryPreferences prefs)
  {
    this.host = host;
    this.prefs = prefs;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDiscoveryJob.class);

  public void run(Context cx) throws Exception
  {
    BFolder folder = host.getDiscoveryFolder();
    for (Property p : folder.getDynamicPropertiesArray()) folder.remove(p);
    if (!(prefs instanceof BDdfAutoDiscoveryPreferences)) return;
    BIDdfDiscoverRequest req = ((BDdfAutoDiscoveryPreferences)prefs).makeDiscoveryRequest();
    BIDdfCommunicator comm = communicator((BComplex)host);
    if (req == null || comm == null) return;
    req.setDiscoverer(this);
    DdfRequestUtil.communicateSync(comm, req);
  }

  public void addDiscoveryObjects(BIDdfDiscoveryObject[] discovered)
  {
    BFolder folder = host.getDiscoveryFolder();
    for (BIDdfDiscoveryObject o : discovered) folder.add("discovered?", (BComponent)o);
  }

  /** The communicator child of the host, else of the nearest parent that has one. */
  private static BIDdfCommunicator communicator(BComplex c)
  {
    for (; c != null; c = c.getParent())
      if (c instanceof BComponent)
        for (BComponent kid : ((BComponent)c).getChildComponents())
          if (kid instanceof BIDdfCommunicator) return (BIDdfCommunicator)kid;
    return null;
  }

  private BIDdfDiscoveryHost host;
  private BDdfDiscoveryPreferences prefs;
}
