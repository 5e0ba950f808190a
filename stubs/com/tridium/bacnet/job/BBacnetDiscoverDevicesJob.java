// Stand-in for the BACnet driver's device discovery job (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDiscoverDevicesJob extends BDeviceManagerJob
{
  public BBacnetDiscoverDevicesJob() {}
  public BBacnetDiscoverDevicesJob(javax.baja.bacnet.BBacnetNetwork bacnet, com.tridium.bacnet.datatypes.BDeviceDiscoveryConfig config) { super(bacnet); this.config = config; }

  /** Asks the network's known devices for their device objects (Who-Is needs a broadcast: here the devices under the network answer). */
  public void run(javax.baja.sys.Context cx) throws Exception
  {
    int n = 0;
    for (javax.baja.bacnet.BBacnetDevice d : bacnet.getChildren(javax.baja.bacnet.BBacnetDevice.class))
    {
      BDiscoveryDevice found = new BDiscoveryDevice();
      found.setObjectId(d.getObjectId());
      found.setAddress((javax.baja.bacnet.datatypes.BBacnetAddress)d.getAddress().newCopy());
      try
      {
        found.setDeviceName(com.tridium.bacnet.asn.AsnUtil.fromAsnCharacterString(client().readProperty(d.getAddress(), d.getObjectId(), 77)));
      }
      catch (Exception e)
      {
        continue;
      }
      add("device" + n++, found);
    }
    log().message("found " + n);
  }

  private com.tridium.bacnet.datatypes.BDeviceDiscoveryConfig config;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDiscoverDevicesJob.class);
}

