// Stand-in for the framework core's type schema (com.tridium.sys.schema): a property that holds its
// default value in a field.
package com.tridium.sys.schema;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class NProperty
  extends NSlot
  implements Property
{
  public NProperty(int flags, BValue value, BFacets facets, Class<?> declaringClass)
  {
    super(flags, facets, declaringClass);
    this.value = value;
  }

  public BValue getDefaultValue() { return value; }
  public boolean isEquivalentToDefaultValue(BValue v) { return value == null ? v == null : value.equivalent(v); }
  public Type getType() { return value == null ? null : value.getType(); }

  public int getTypeAccess() { return value == null ? 7 : Utils.getTypeAccess(value.getClass()); }

  public boolean isTypeFinal() { return value != null && java.lang.reflect.Modifier.isFinal(value.getClass().getModifiers()); }

  /** The default value. */
  public final BValue value;
}
