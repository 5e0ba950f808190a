// Stand-in for the framework core's type schema (com.tridium.sys.schema): a slot as the schema
// declares it (the base of the core's properties, actions and topics).
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public abstract class NSlot
  implements Slot
{
  protected NSlot(int flags, BFacets facets, Class<?> declaringClass)
  {
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.declaringClass = declaringClass;
  }

  public String getName()
  {
    if (name == null && declaringClass != null) Sys.loadType(declaringClass).getSlots();
    return name;
  }

  public String getDefaultDisplayName(Context cx) { return getName(); }

  public int getDefaultFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public boolean isFrozen() { return !dynamic; }
  public boolean isDynamic() { return dynamic; }
  public boolean isProperty() { return this instanceof Property; }
  public boolean isAction() { return this instanceof Action; }
  public boolean isTopic() { return this instanceof Topic; }
  public Property asProperty() { return (Property)this; }
  public Action asAction() { return (Action)this; }
  public Topic asTopic() { return (Topic)this; }
  public Type getDeclaringType() { return declaringClass == null ? null : Sys.loadType(declaringClass); }

  public String toString() { return getName(); }

  /** Set by the type when it reads its slot fields, and by a complex for its dynamic slots. */
  public String name;
  public boolean dynamic;
  public final int flags;
  public final BFacets facets;
  public final Class<?> declaringClass;
}
