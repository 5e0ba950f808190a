/*
 * Presents a slot as declared by a chosen type, usually a history's type, and passes all other
 * queries to the wrapped slot. Equality and hashing take in both the slot and that declaring type.
 */
package com.tridium.history;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class HistorySlot
  implements Slot
{

HistorySlot(Type declaringType, Slot slot)
{
  this.declaringType = declaringType;
  this.slot = slot;
}

public Type getDeclaringType()
{
  return declaringType;
}

public String getName()
{
  return slot.getName();
}

public String getDefaultDisplayName(Context cx)
{
  return slot.getDefaultDisplayName(cx);
}

public boolean isFrozen()
{
  return slot.isFrozen();
}

public boolean isDynamic()
{
  return slot.isDynamic();
}

public boolean isProperty()
{
  return slot.isProperty();
}

public boolean isAction()
{
  return slot.isAction();
}

public boolean isTopic()
{
  return slot.isTopic();
}

/**
 * The cast succeeds only when this object is a HistoryProperty. On a plain HistorySlot it throws
 * ClassCastException.
 */
public Property asProperty()
{
  return (Property)this;
}

public Action asAction()
{
  return slot.asAction();
}

public Topic asTopic()
{
  return slot.asTopic();
}

public BFacets getFacets()
{
  return slot.getFacets();
}

/**
 * Two wrappers are equal only when they wrap equal slots and name equal declaring types. A wrapper
 * never equals the bare slot it wraps.
 */
public boolean equals(Object object)
{
  if (object instanceof HistorySlot)
  {
    HistorySlot other = (HistorySlot)object;
    return this.slot.equals(other.slot) &&
           this.declaringType.equals(other.declaringType);
  }
  return false;
}

/**
 * The hash is computed once and cached, with -1 marking "not yet computed". A combination that
 * happens to equal -1 is simply recomputed each time.
 */
public int hashCode()
{
  if (hashCode == -1)
  {
    // combine the wrapped slot and declaring type, consistent with equals()
    int x = 11;
    x ^= slot.hashCode();
    x ^= declaringType.hashCode();
    hashCode = x;
  }
  return hashCode;
}

public int getDefaultFlags()
{
  return slot.getDefaultFlags();
}

Slot  slot;
Type  declaringType;
int   hashCode = -1;
}
