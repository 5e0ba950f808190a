// Stand-in for the OPC UA client driver's endpoint discovery job (com.tridium.opcUaClient.learn).
package com.tridium.opcUaClient.learn;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientLearnDevicesJob extends BSimpleJob
{
  public static final Property learnedDevices = newProperty(0, new BComponent(), null);
  public BComponent getLearnedDevices() { return (BComponent)get(learnedDevices); }
  public void setLearnedDevices(BComponent v) { set(learnedDevices, v, null); }

  /** Discovery asks the servers' discovery endpoints; this stand-in finds none. */
  public void run(Context cx) { log().message("found " + getLearnedDevices().getChildComponents().length); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientLearnDevicesJob.class);
}
