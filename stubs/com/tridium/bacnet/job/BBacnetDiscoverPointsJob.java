// Stand-in for the BACnet driver's point discovery: the objects of a device, and the properties of one on demand (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDiscoverPointsJob extends BSimpleJob
{
  public BBacnetDiscoverPointsJob() {}
  public BBacnetDiscoverPointsJob(BBacnetDevice device) { this.device = device; }

  /** Lists the device's objects (its object list). */
  public void run(Context cx) throws Exception
  {
    int n = 0;
    for (BBacnetObjectIdentifier id : device.bacnetNetwork().getClient().readObjectList(device.getAddress(), device.getObjectId()))
    {
      BDiscoveryPoint p = new BDiscoveryPoint();
      p.setObjectId(id);
      add("point" + n++, p);
    }
    log().message("found " + n);
  }

  /** The properties of the object of a discovered point (its present value and name). */
  public BDiscoveryPointTable discover(BDiscoveryPoint point)
  {
    BDiscoveryPointTable t = new BDiscoveryPointTable();
    for (String[] prop : new String[][] { { "presentValue", "85" }, { "objectName", "77" } })
    {
      BDiscoveryPoint p = new BDiscoveryPoint();
      p.setObjectId(point.getObjectId());
      p.setString(BDiscoveryPoint.propertyIdentifier, prop[0], null);
      p.setInt(BDiscoveryPoint.propertyId, Integer.parseInt(prop[1]), null);
      p.setString(BDiscoveryPoint.index, "0", null);
      t.add(prop[0], p);
    }
    return t;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDiscoverPointsJob.class);

  private BBacnetDevice device;
}

