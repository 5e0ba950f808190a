// Stand-in for the power module's battery (com.tridium.platPower, a module not in this tree): one
// battery of a controller, whose properties the power platform services report. The facets give the
// shutdown delays the battery allows.
package com.tridium.platPower;

import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBattery
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBattery.class);

  /** The shutdown delays this battery can hold the controller up for: 0 to 10 minutes. */
  public BFacets getShutdownDelayFacets()
  {
    return BFacets.make(new String[] { BFacets.MIN, BFacets.MAX }, new javax.baja.data.BIDataValue[] { BRelTime.make(0L), BRelTime.makeMinutes(10) });
  }
}
