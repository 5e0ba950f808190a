/*
 * Maps slot paths to decoded values in a hash map, so lookups rely on the slot path's own equality
 * and hashing; putting the same path again replaces the earlier value.
 */
package com.tridium.seriestransform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.baja.naming.SlotPath;
import javax.baja.seriestransform.graph.QueryParams;
import javax.baja.sys.BValue;

public class NQueryParameters
        implements QueryParams
{
  @Override
  public int size()
  {
    return args.size();
  }

  @Override
  public boolean isEmpty()
  {
    return args.isEmpty();
  }

  @Override
  public boolean containsSlotPath(SlotPath slotPath)
  {
    return args.containsKey(slotPath);
  }

  @Override
  public SlotPath[] getSlotPaths()
  {
    // Returns a new array of the current keys, in no guaranteed order.
    Set<SlotPath> keySet = args.keySet();
    return keySet.toArray(new SlotPath[keySet.size()]);
  }

  public void put(SlotPath slotPath, BValue value)
  {
    args.put(slotPath, value);
  }

  @Override
  public BValue get(SlotPath slotPath)
  {
    return args.get(slotPath);
  }

  private final Map<SlotPath, BValue> args = new HashMap<>();
}
