// Stand-in for the developer driver framework's write parameters (com.tridium.ddf.identify): what a
// write request of a device or point needs; the driver's id params implement it.
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfWriteParams extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfWriteParams.class);
}
