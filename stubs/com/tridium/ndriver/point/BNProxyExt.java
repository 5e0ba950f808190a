// Stand-in for the developer driver toolkit's proxy extension (com.tridium.ndriver.point): the base of
// a driver's proxy extensions; the device's point extension is of the driver's type.
package com.tridium.ndriver.point;

import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNProxyExt extends BProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNProxyExt.class);
}
