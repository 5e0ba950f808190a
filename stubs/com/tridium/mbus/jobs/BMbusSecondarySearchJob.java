// Stand-in for the metering-bus driver's secondary address scan job (com.tridium.mbus.jobs.BMbusSecondarySearchJob).
package com.tridium.mbus.jobs;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusSecondarySearchJob extends BMbusDeviceSearchJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusSecondarySearchJob.class);
}
