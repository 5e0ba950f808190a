// Stand-in for the developer driver toolkit's point discovery leaf (com.tridium.ndriver.discover): a
// found point, added as a control point with the driver's proxy extension.
package com.tridium.ndriver.discover;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNPointDiscoveryLeaf extends BNDiscoveryLeaf
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointDiscoveryLeaf.class);

  /** A point stands for the leaf when it has the leaf's discovery name. */
  public boolean isExisting(javax.baja.sys.BComponent target) { return getDiscoveryName().equals(target.getName()); }

  /** Nothing to fill in by default. */
  public void updateTarget(javax.baja.sys.BComponent target) {}
}
