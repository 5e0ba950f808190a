// Stand-in for the BACnet driver's discovery of a device's log objects: the objects of its object list that a subclass keeps (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.history.BBacnetHistoryDeviceExt;

public class BBacnetDiscoverTrendLogsJob extends BSimpleJob
{
  public BBacnetDiscoverTrendLogsJob() {}
  public BBacnetDiscoverTrendLogsJob(BBacnetHistoryDeviceExt deviceExt) { this.deviceExt = deviceExt; }

  /** Whether the object is a log to list. */
  protected boolean doForId(BBacnetObjectIdentifier objectId) { return objectId.getObjectType() == 20; }

  /** Reads the device's object list (property 76) and adds the logs found. */
  public void run(Context cx) throws Exception
  {
    javax.baja.bacnet.BBacnetDevice d = deviceExt.device();
    int n = 0;
    for (BBacnetObjectIdentifier id : d.bacnetNetwork().getClient().readObjectList(d.getAddress(), d.getObjectId()))
      if (doForId(id)) add("log" + n++, id);
    log().message("found " + n);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDiscoverTrendLogsJob.class);

  protected BBacnetHistoryDeviceExt deviceExt;
}

