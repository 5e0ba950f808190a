/*
 * Wraps a property so that it reports a given declaring type while taking its type, default value
 * and access details from the wrapped property.
 */
package com.tridium.history;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

public class HistoryProperty
  extends HistorySlot
  implements Property
{

static Property makeProperty(Type declaringType, Property prop)
{
  return new HistoryProperty(declaringType, prop);
}


/**
 * Keeps property-ness visible to callers: properties get the property wrapper, and all other slots
 * get the plain slot wrapper.
 */
static Slot makeSlot(Type declaringType, Slot slot)
{
  if (slot.isProperty())
    return new HistoryProperty(declaringType, slot.asProperty());
  else
    return new HistorySlot(declaringType, slot);
}

HistoryProperty(Type declaringType, Property property)
{
  super(declaringType, property);
}

/**
 * The inherited slot field always holds a Property here, because the constructor only accepts one.
 */
public Type getType()
{
  return ((Property)slot).getType();
}

public int getTypeAccess()
{
  return ((Property)slot).getTypeAccess();
}

public boolean isTypeFinal()
{
  return ((Property)slot).isTypeFinal();
}

public BValue getDefaultValue()
{
  return ((Property)slot).getDefaultValue();
}

public boolean isEquivalentToDefaultValue(BValue object)
{
  return ((Property)slot).isEquivalentToDefaultValue(object);
}

}
