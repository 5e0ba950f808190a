// Stand-in for the developer driver toolkit's point folder (com.tridium.ndriver.point).
package com.tridium.ndriver.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNPointFolder extends BPointFolder
{
  /** The device this folder's points belong to: the nearest device above it. */
  public javax.baja.driver.BDevice getDevice()
  {
    for (javax.baja.sys.BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof javax.baja.driver.BDevice) return (javax.baja.driver.BDevice)p;
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointFolder.class);
}
