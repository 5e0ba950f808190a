// Stand-in for the developer driver toolkit's discovery leaf interface (com.tridium.ndriver.discover):
// a found item that can be added as a component of one of its database types.
package com.tridium.ndriver.discover;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINDiscoveryLeaf extends BINDiscoveryObject
{
  String getDiscoveryName();
  TypeInfo[] getValidDatabaseTypes();
  void updateTarget(BComponent target);
  boolean isExisting(BComponent target);

  Type TYPE = Sys.loadType(BINDiscoveryLeaf.class);
}
