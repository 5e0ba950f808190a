/*
 * Wraps a general slot cursor with the history as target. Slots and properties are re-wrapped so
 * they report the history's type as declaring type, while actions, topics and values come straight
 * from the wrapped cursor.
 */
package com.tridium.history;

import javax.baja.history.BIHistory;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

public class HistorySlotCursor
  implements SlotCursor<Slot>
{

HistorySlotCursor(BIHistory history, SlotCursor cursor)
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
public BObject target()
{
  return (BObject)history;
}
public boolean nextObject()
{
  return cursor.nextObject();
}
/**
 * Properties become HistoryProperty and other slots become HistorySlot, so asProperty on a
 * returned property still works.
 */
public Slot slot()
{
  Slot slot = cursor.slot();
  if (slot == null)
    return null;
  return HistoryProperty.makeSlot(history.getType(), slot);
}
/**
 * This casts the wrapped cursor's property, so it assumes the current slot is a property whenever
 * one is returned.
 */
public Property property()
{
  Property prop = (Property)cursor.property();
  if (prop == null)
    return null;
  return HistoryProperty.makeProperty(history.getType(), prop);
}
/**
 * Actions and topics are returned as-is, so their declaring type is that of the original slot.
 */
public Action action()
{
  return cursor.action();
}
public Topic topic()
{
  return cursor.topic();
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

SlotCursor cursor;
BIHistory history;
}
