// Stand-in for the station runtime's slot storage (com.tridium.sys.schema): the slots of a complex
// (what fw(1) gives a component), through which the framework sets a slot's facets.
package com.tridium.sys.schema;

public interface ComplexSlotMap
{
  void setFacets(javax.baja.sys.Slot slot, javax.baja.sys.BFacets facets, javax.baja.sys.Context cx);
}
