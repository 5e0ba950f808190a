// Stand-in for the metering-bus driver's serial network (com.tridium.mbus): the network the mbus
// field editors find above the component they edit. It does no communication.
package com.tridium.mbus;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMbusNetwork extends BAbstractMbusNetwork
{
  /** The driver's licence feature: the stand-in licence manager refuses it, so the network faults at start. */
  public javax.baja.license.Feature getLicenseFeature() { return javax.baja.sys.Sys.getLicenseManager().getFeature("tridium", "mbus"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusNetwork.class);
}
