// Stand-in for the metering-bus driver's primary address device search job (com.tridium.mbus.jobs.BMbusPrimaryDeviceSearchJob).
package com.tridium.mbus.jobs;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusPrimaryDeviceSearchJob extends BMbusDeviceSearchJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusPrimaryDeviceSearchJob.class);
}
