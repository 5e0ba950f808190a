// Stand-in for the station runtime's slot storage (com.tridium.sys.schema): the slot map of a
// component (what fw(1) gives); broker properties are the slots a proxy loaded from its station.
package com.tridium.sys.schema;

public interface ComponentSlotMap
{
  boolean isBrokerPropsLoaded();
}
