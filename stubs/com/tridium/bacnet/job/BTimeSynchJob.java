// Stand-in for the BACnet driver's time synchronization job (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTimeSynchJob extends BDeviceManagerJob
{
  public BTimeSynchJob() {}
  public BTimeSynchJob(javax.baja.bacnet.BBacnetNetwork bacnet, com.tridium.bacnet.datatypes.BTimeSynchConfig config) { super(bacnet); this.config = config; }

  /** Sends the station's time to the devices (unconfirmed: no answer). */
  public void run(javax.baja.sys.Context cx) throws Exception
  {
    log().message("time synchronization sent");
  }

  private com.tridium.bacnet.datatypes.BTimeSynchConfig config;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSynchJob.class);
}

