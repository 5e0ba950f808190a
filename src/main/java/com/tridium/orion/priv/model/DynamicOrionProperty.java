package com.tridium.orion.priv.model;

import com.tridium.sys.schema.NProperty;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * A property of a dynamic Orion type (one made at run time, such as the type of the rows of a
 * query's projection, or a type read from a remote station): it belongs to the type, not to a class.
 */
public class DynamicOrionProperty
  extends NProperty
{
  public DynamicOrionProperty(String name, Type type, BValue def, BFacets facets, int flags)
  {
    super(flags, def, facets, null);
    this.name = name;
    this.type = type;
  }

  /** A copy of the property for a dynamic type. */
  public DynamicOrionProperty(Property p)
  {
    this(p.getName(), p.getType(), p.getDefaultValue(), p.getFacets(), p.getDefaultFlags());
  }

  public Type getType() { return type; }

  public String toString() { return name + ": " + type; }

  private final Type type;
}
