/*
 * Supplies a StaticOrionType as the type made for a class, after recording whether that class
 * implements BIOrionAssociation; the type copies this flag.
 */
package com.tridium.orion.priv.model;

import com.tridium.orion.BIOrionAssociation;
import com.tridium.sys.schema.ComplexIntrospector;

import javax.baja.sys.Type;

/**
 * OrionIntrospector is used to lazy create an OrionType.
 */
public class OrionIntrospector extends ComplexIntrospector
{
  public final boolean association;

  public OrionIntrospector(int id, Class<?> cls)
  {
    //noinspection unchecked
    super(id, (Class) cls);
    association = BIOrionAssociation.class.isAssignableFrom(cls);
  }

  protected Type makeType()
  {
    return new StaticOrionType(this);
  }
}
