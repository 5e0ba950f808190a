// Stand-in for the metering-bus driver's secondary address device search job (com.tridium.mbus.jobs.BMbusSecondaryDeviceSearchJob).
package com.tridium.mbus.jobs;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusSecondaryDeviceSearchJob extends BMbusDeviceSearchJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusSecondaryDeviceSearchJob.class);
}
