// Stand-in for the developer driver framework's discovered leaf
// (com.tridium.ddf.discover.BIDdfDiscoveryLeaf): a discovered device or point; the managers make
// database components of the types it names and copy its properties into them.
package com.tridium.ddf.discover;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfDiscoveryLeaf extends BIDdfDiscoveryObject
{
  Type TYPE = Sys.loadType(BIDdfDiscoveryLeaf.class);

  /** The types of database component the leaf can be added as. */
  javax.baja.registry.TypeInfo[] getValidDatabaseTypes();
  /** Copies the leaf's values into a new database component. */
  void updateTarget(BComponent target);
  /** True when the database component is the one the leaf describes. */
  boolean isExisting(BComponent target);
  /** The name the new database component gets. */
  String getDiscoveryName();
}
