// Stand-in for the metering-bus driver's live point scan job (com.tridium.mbus.jobs.BMbusLivePointSearchDiscoveryJob).
package com.tridium.mbus.jobs;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusLivePointSearchDiscoveryJob extends javax.baja.job.BSimpleJob
{
  /** Plain stand-in: the driver's bus communication is not here, so the job ends at once. */
  public void run(javax.baja.sys.Context cx) {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusLivePointSearchDiscoveryJob.class);
}
