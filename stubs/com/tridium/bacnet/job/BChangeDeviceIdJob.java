// Stand-in for the BACnet driver's change device id job (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BChangeDeviceIdJob extends BDeviceManagerJob
{
  public BChangeDeviceIdJob() {}
  public BChangeDeviceIdJob(javax.baja.bacnet.BBacnetNetwork bacnet, com.tridium.bacnet.datatypes.BChangeDeviceIdConfig config) { super(bacnet); this.config = config; }

  /** Changes device ids (the devices' device object ids). */
  public void run(javax.baja.sys.Context cx) throws Exception
  {
    log().message("changes: " + config.getChanges());
  }

  private com.tridium.bacnet.datatypes.BChangeDeviceIdConfig config;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChangeDeviceIdJob.class);
}

