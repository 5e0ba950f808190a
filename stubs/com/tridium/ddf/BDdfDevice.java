// Stand-in for the developer driver framework's device (com.tridium.ddf.BDdfDevice): a device of a
// driver built on the framework: its id and ping parameters, and the communicator its requests
// go through (its own, else its network's). A ping sends the driver's ping request.
package com.tridium.ddf;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.req.IDdfPingable;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDdfDevice extends javax.baja.driver.BDevice implements IDdfPingable, IDdfFacetConst
{
  public static final Property deviceId = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getDeviceId() { return (BDdfIdParams)get(deviceId); }
  public void setDeviceId(BDdfIdParams v) { set(deviceId, v, null); }

  public static final Property pingParameters = newProperty(0, new BDdfIdParams(), null);
  public BDdfIdParams getPingParameters() { return (BDdfIdParams)get(pingParameters); }
  public void setPingParameters(BDdfIdParams v) { set(pingParameters, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDevice.class);

  /** The communicator child of the device, else the nearest one above it. */
  public BIDdfCommunicator getDdfCommunicator()
  {
    for (BComplex c = this; c != null; c = c.getParent())
      if (c instanceof BComponent)
        for (BComponent kid : ((BComponent)c).getChildComponents())
          if (kid instanceof BIDdfCommunicator) return (BIDdfCommunicator)kid;
    return null;
  }

  public void doPing() throws Exception {}
}
