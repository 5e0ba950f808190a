// Stand-in for the OPC UA server driver's learned station point (com.tridium.opcUaServer.point): a
// station point found to expose, with a sample of its value.
package com.tridium.opcUaServer.point;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServerLearnPointEntry extends BComponent
{
  public static final Property pointOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getPointOrd() { return (BOrd)get(pointOrd); }
  public void setPointOrd(BOrd v) { set(pointOrd, v, null); }

  public static final Property sample = newProperty(0, new BStatusNumeric(), null);
  public BStatusValue getSample() { return (BStatusValue)get(sample); }
  public void setSample(BStatusValue v) { set(sample, v, null); }

  /** The control point type the entry is exposed as. */
  public static final Property pointType = newProperty(0, "control:NumericPoint", null);
  public Type getPointType() { return Sys.getType(getString(pointType)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerLearnPointEntry.class);
}
