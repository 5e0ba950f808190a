// Stand-in for the BACnet driver's discovery of a device's objects (its object list) (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDiscoverConfigJob extends BSimpleJob
{
  public BBacnetDiscoverConfigJob() {}
  public BBacnetDiscoverConfigJob(javax.baja.bacnet.BBacnetDevice device) { this.device = device; }

  public void run(javax.baja.sys.Context cx) throws Exception
  {
    int n = 0;
    for (javax.baja.bacnet.datatypes.BBacnetObjectIdentifier id : device.bacnetNetwork().getClient().readObjectList(device.getAddress(), device.getObjectId()))
    {
      BDiscoveryConfig c = new BDiscoveryConfig();
      c.setObjectId(id);
      add("object" + n++, c);
    }
    log().message("found " + n);
  }

  private javax.baja.bacnet.BBacnetDevice device;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDiscoverConfigJob.class);
}

