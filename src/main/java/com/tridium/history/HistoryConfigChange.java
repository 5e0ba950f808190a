/*
 * Describes one difference between two history configs as an added, removed or changed property.
 * It keeps the old and new property and value, and leaves the side that does not apply null.
 */
package com.tridium.history;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class HistoryConfigChange
{

/**
 * These codes are the values getChangeType returns. Callers compare against them to know which of
 * the old and new fields are set.
 */
public static final int PROPERTY_ADDED     = 0;
public static final int PROPERTY_REMOVED   = 1;
public static final int PROPERTY_CHANGED   = 2;

/**
 * Each factory fills only the sides that apply. An added change has null old fields; a removed
 * change has null new fields.
 */
public static HistoryConfigChange makeAdded(Property newProp, BValue newValue)
{
  return new HistoryConfigChange(null, null, newProp, newValue, PROPERTY_ADDED);
}

public static HistoryConfigChange
             makeRemoved(Property oldProp, BValue oldValue)
{
  return new HistoryConfigChange(oldProp, oldValue, null, null, PROPERTY_REMOVED);
}

public static HistoryConfigChange makeChanged(Property oldProp, BValue oldValue,
  Property newProp, BValue newValue)
{
  return new HistoryConfigChange(oldProp, oldValue, newProp, newValue,
                                 PROPERTY_CHANGED);
}

/**
 * The constructor is private, so every instance comes from one of the three factories and carries
 * one of the three type codes.
 */
private HistoryConfigChange(Property oldProp, BValue oldValue,
  Property newProp, BValue newValue, int changeType)
{
  this.oldProp    = oldProp;
  this.oldValue   = oldValue;
  this.newProp    = newProp;
  this.newValue   = newValue;
  this.changeType = changeType;
}

public int getChangeType()
{
  return changeType;
}

public Property getOldProperty()
{
  return oldProp;
}

public BValue getOldValue()
{
  return oldValue;
}

public Property getNewProperty()
{
  return newProp;
}

public BValue getNewValue()
{
  return newValue;
}

public String toString()
{
  StringBuffer s = new StringBuffer(32);
  // There is no default branch, so any other code would yield an empty string.
  switch (changeType)
  {
    case PROPERTY_ADDED:
      s.append("added ").append(newProp);
      break;
    case PROPERTY_REMOVED:
      s.append("removed ").append(oldProp);
      break;
    case PROPERTY_CHANGED:
      s.append("changed ");
      s.append(oldProp).append('=').append(oldValue);
      s.append(" -> ");
      s.append(newProp).append('=').append(newValue);
      break;
  }
  return s.toString();
}

private Property  oldProp;
private BValue    oldValue;
private Property  newProp;
private BValue    newValue;
private int       changeType;

}
