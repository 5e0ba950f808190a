// Stand-in for the BACnet driver's device manager job: a job a BACnet network runs against its devices through its client (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.job.BSimpleJob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.stack.client.BacnetClient;
import com.tridium.bacnet.stack.server.BacnetServer;

public abstract class BDeviceManagerJob extends BSimpleJob
{
  public BDeviceManagerJob() {}

  public BDeviceManagerJob(BBacnetNetwork bacnet) { this.bacnet = bacnet; }

  public BacnetClient client() { return bacnet.getClient(); }
  public BacnetServer server() { return bacnet.getServer(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceManagerJob.class);

  protected BBacnetNetwork bacnet;
  protected static final Logger logger = Logger.getLogger("bacnet.job");
}

