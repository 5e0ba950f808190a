// Stand-in for the developer driver toolkit's discovery leaf (com.tridium.ndriver.discover): one
// found item, which knows the component types it can be added as, fills such a component in and
// tells whether a component already stands for it.
package com.tridium.ndriver.discover;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNDiscoveryLeaf extends BComponent implements BINDiscoveryLeaf
{
  /** The name a component made from this leaf gets. */
  public abstract String getDiscoveryName();

  /** The component types this leaf can be added as; the first is the default. */
  public abstract TypeInfo[] getValidDatabaseTypes();

  /** Fills in a component made from this leaf. */
  public abstract void updateTarget(BComponent target);

  /** True when the component already stands for this leaf. */
  public abstract boolean isExisting(BComponent target);

  /** What the toolkit itself sets on a new component after updateTarget: nothing here. */
  public void defaultTargetUpdate(BComponent target) {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDiscoveryLeaf.class);

  /** The icon the managers show for the leaf. */
  public javax.baja.sys.BIcon getDiscoveryIcon() { return javax.baja.sys.BIcon.std("object.png"); }
}
