// Stand-in for the station runtime's slot storage (com.tridium.sys.schema): the slot map of a
// component (what fw(1) gives); broker properties are the slots a proxy loaded from its station.
package com.tridium.sys.schema;

public interface ComponentSlotMap
  extends ComplexSlotMap
{
  boolean isBrokerPropsLoaded();

  /** Gives the component the handle it had where it was loaded from. */
  void setHandle(Object handle);

  /** The name, or the name with the lowest free number appended where the component has a slot of that name. */
  String generateUniqueSlotName(String name);

  /** Mounts the component in a space of its own (such as an Orion space), outside the station's tree. */
  void mount(javax.baja.space.BComponentSpace space, javax.baja.sys.BComplex parent, javax.baja.sys.Property property);
}
