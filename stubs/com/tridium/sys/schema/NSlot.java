// Stand-in for the framework core's type schema (com.tridium.sys.schema): a frozen slot as the
// schema declares it (the base of the core's Property, Action and Topic).
package com.tridium.sys.schema;

import javax.baja.sys.BFacets;
import javax.baja.sys.Slot;

public abstract class NSlot
  extends Slot
{
  protected NSlot(int flags, BFacets facets, Class<?> declaringClass) { super(flags, facets, declaringClass); }
}
