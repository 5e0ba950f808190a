/*
 * Wraps a property cursor so that it reports the history as its target and returns each property
 * wrapped with the history's type as declaring type. Iteration and value access are passed
 * straight to the wrapped cursor.
 */
package com.tridium.history;

import javax.baja.history.BIHistory;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

public class HistoryPropertyCursor
  implements SlotCursor<Property>
{

HistoryPropertyCursor(BIHistory history, SlotCursor<Property> cursor)
{
  this.history  = history;
  this.cursor   = cursor;
}

public Context getContext()
{
  return cursor.getContext();
}

public boolean next()
{
  return cursor.next();
}

public boolean nextComponent()
{
  return cursor.nextComponent();
}

public boolean next(Class<?> cls)
{
  return cursor.next(cls);
}

public BValue get()
{
  return cursor.get();
}

public void close()
{
  cursor.close();
}
/**
 * The history is returned as the cursor's target in place of the wrapped cursor's own target.
 */
public BObject target()
{
  return (BObject)history;
}
public boolean nextObject()
{
  return cursor.nextObject();
}
/**
 * slot and property give the same wrapped property.
 */
public Property slot()
{
  return property();
}
/**
 * A new wrapper is built on every call, so two calls on the same position return equal but
 * distinct objects.
 */
public Property property()
{
  Property prop = (Property)cursor.property();
  if (prop == null)
    return null;
  return HistoryProperty.makeProperty(history.getType(), prop);

}
/**
 * Actions and topics always throw, since only properties are iterated here.
 */
public Action action()
{
  // never an action
  throw new CursorException("HistoryPropertyCursor only iterates Properties");
}
public Topic topic()
{
  // never a topic
  throw new CursorException("HistoryPropertyCursor only iterates Properties");
}

public int getTypeAccess()
{
  return cursor.getTypeAccess();
}
public boolean getBoolean()
{
  return cursor.getBoolean();
}
public int getInt()
{
  return cursor.getInt();
}
public long getLong()
{
  return cursor.getLong();
}
public float getFloat()
{
  return cursor.getFloat();
}
public double getDouble()
{
  return cursor.getDouble();
}
public String getString()
{
  return cursor.getString();
}

SlotCursor<Property> cursor;
BIHistory history;
}
