package com.tridium.history;

import java.util.ArrayList;

import javax.baja.history.BHistoryConfig;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Ordered list of property changes found between two history configs.
 */
public class HistoryConfigChanges
{

/**
 * This method compares the two history configs and returns
 * a set of changes. Note that a property whose slot name changes
 * is reported as removed and added.
 */
public static HistoryConfigChanges compare(BHistoryConfig oldConfig, BHistoryConfig newConfig)
{
  // keep track of changes
  HistoryConfigChanges result = new HistoryConfigChanges();

  // if the configs are identical return, rejoice.
  if (newConfig == oldConfig) return result;

  // compare old to new
  SlotCursor<Property> oldProps = oldConfig.getProperties();
  // First pass finds removals and changes by slot name; a renamed slot therefore shows up as a
  // removal here and an addition in the second pass.
  while(oldProps.next())
  {
    // find out if this corresponding slot name exists in the other slot
    Property oldProp = (Property)oldProps.property();
    Property newProp = (Property)newConfig.getProperty(oldProp.getName());
    if (newProp == null)
    {
      // old slot does not exist in new config-- removed
      result.add(HistoryConfigChange.makeRemoved(oldProp, oldProps.get()));
    }
    else
    {
      // found corresponding slot in newConfig-- compare the two
      BValue oldValue = oldProps.get();
      BValue newValue = newConfig.get(newProp);

      // properties and values are considered the same if the properties
      // are equally defined and the values are equivalent.
      if (!equalProps(oldConfig, oldProp, newConfig, newProp) || !oldValue.equivalent(newValue))
      {
        HistoryConfigChange change = HistoryConfigChange.makeChanged(oldProp, oldValue, newProp, newValue);
        result.add(change);
      }
    }
  }
  
  // compare new to old-- only need to find added names
  SlotCursor<Property> newProps = newConfig.getProperties();
  // Names present in both configs were handled above, so this pass only records additions.
  while(newProps.next())
  {
    Property newProp = (Property)newProps.property();

    // since we do a complete test on all modifications and 
    // removals in the first loop above, this loop only 
    // has to determine if any new names exist, if so,
    // record this as adding a new property
    Property oldProp = oldConfig.getProperty(newProp.getName());

    // new slot does not exist in old config-- added
    if (oldProp == null)
    {
      result.add(HistoryConfigChange.makeAdded(newProp, newProps.get()));

    }
  }

  // return our findings.
  return result;
}

private static boolean equalProps(BHistoryConfig c1, Property p1, BHistoryConfig c2, Property p2)
{
  // Same slot object means the definitions match without checking further.
  if (p1 == p2) return true;
  if (!p1.getName().equals(p2.getName())) return false;
  if (!p1.getType().equals(p2.getType())) return false;
  // Flags and facets are read from each config, so dynamic flag edits count as a change.
  if (c1.getFlags(p1) != c2.getFlags(p2)) return false;
  if (!c1.getSlotFacets(p1).equals(c2.getSlotFacets(p2))) return false;
  return true;
}

/**
 * Preserve removed old "dynamic metadata" slots in the new configuration
 * by re-adding them to it.
 */
public static void addMissingMetadata(BHistoryConfig oldConfig, BHistoryConfig newConfig, HistoryConfigChanges changes)
{
  // Only removals of slots flagged as metadata are restored; changes and additions are ignored.
  final int size = changes.getChangeCount();
  for (int i = 0; i < size; i++)
  {
    HistoryConfigChange change = changes.get(i);
    Property oldProp = change.getOldProperty();

    try
    {
      if (change.getChangeType() == HistoryConfigChange.PROPERTY_REMOVED && oldProp != null)
      {
        if (Flags.isMetadata(oldConfig, oldProp))
        {
          // re-add the property to the new config...
          newConfig.add(oldProp.getName(), change.getOldValue(),
                    oldConfig.getFlags(oldProp),
                    oldConfig.getSlotFacets(oldProp), null);
        }
      }
    }
    catch (Exception e)
    {
      // A failure on one slot is logged and the loop goes on with the rest.
      String propName = (oldProp != null ? oldProp.getName() : "null");
      System.out.println("Could not re-add missing dynamic metadata slot '" + propName + "' to the new config from the old config for " + oldConfig.getId());
      e.printStackTrace();
    }
  }
}

////////////////////////////////////////////////////////////////
// HistoryConfigChanges
////////////////////////////////////////////////////////////////

public int getChangeCount()
{
  return list.size();
}

public HistoryConfigChange get(int i)
{
  return list.get(i);
}

/**
 * Matches either the old or new property name, returning the first change found, or null if none.
 */
public HistoryConfigChange get(String propName)
{
  final int count = list.size();
  for (int i = 0; i < count; i++)
  {
    HistoryConfigChange change = list.get(i);

    Property prop = change.getOldProperty();
    if (prop != null)
      if (prop.getName().equals(propName)) return change;

    prop = change.getNewProperty();
    if (prop != null)
      if (prop.getName().equals(propName)) return change;
  }

  return null;
}

public String toString()
{
  StringBuffer s = new StringBuffer(64);
  s.append("HistoryConfigChanges:\n");

  final int count = list.size();
  for (int i = 0; i < count; i++)
    s.append("  ").append(list.get(i)).append('\n');

  return s.toString();
}

public void add(HistoryConfigChange change)
{
  list.add(change);
}

private ArrayList<HistoryConfigChange> list = new ArrayList<HistoryConfigChange>(2);

}
