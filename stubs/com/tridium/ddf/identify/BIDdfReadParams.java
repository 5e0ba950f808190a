// Stand-in for the developer driver framework's read parameters (com.tridium.ddf.identify): what a
// read request of a device or point needs; the driver's id params implement it.
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfReadParams extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfReadParams.class);
}
