// Stand-in for the metering-bus driver's device database discovery job (com.tridium.mbus.learn.BMbusDeviceDiscoveryJob).
package com.tridium.mbus.learn;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusDeviceDiscoveryJob extends javax.baja.job.BSimpleJob
{
  /** Plain stand-in: the driver's bus communication is not here, so the job ends at once. */
  public void run(javax.baja.sys.Context cx) {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusDeviceDiscoveryJob.class);
}
