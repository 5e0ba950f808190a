// Stand-in for the BACnet driver's Who-Has job (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWhoHasJob extends BDeviceManagerJob
{
  public BWhoHasJob() {}
  public BWhoHasJob(javax.baja.bacnet.BBacnetNetwork bacnet, com.tridium.bacnet.datatypes.BWhoHasConfig config) { super(bacnet); this.config = config; }

  /** Asks which devices have an object; the answers are I-Have texts. */
  public void run(javax.baja.sys.Context cx) throws Exception
  {
    add("heading", javax.baja.sys.BString.make("Who-Has " + config.getObjectName()));
  }

  private com.tridium.bacnet.datatypes.BWhoHasConfig config;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWhoHasJob.class);
}

