/*
 * Holds per-node arguments keyed by slot name in a hash map, alongside the query parameters given
 * at construction, which are stored and returned as given.
 */
package com.tridium.seriestransform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.seriestransform.graph.QueryParams;
import javax.baja.sys.BValue;

public class NGraphNodeParams
        implements GraphNodeParams
{
  public NGraphNodeParams(QueryParams queryParams)
  {
    this.queryParams = queryParams;
  }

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
  public boolean containsSlotName(String slotName)
  {
    return args.containsKey(slotName);
  }

  @Override
  public String[] getSlotNames()
  {
    Set<String> keySet = args.keySet();
    return keySet.toArray(new String[keySet.size()]);
  }

  public void put(String slotName, BValue value)
  {
    args.put(slotName, value);
  }

  @Override
  public BValue get(String slotName)
  {
    return args.get(slotName);
  }

  @Override
  public BValue get(String slotName, BValue defaultValue)
  {
    // Checks whether the key is present rather than testing for null, so a slot stored with a null
    // value returns null, not the default.
    if (args.containsKey(slotName)) return args.get(slotName);
    return defaultValue;
  }

  public QueryParams getQueryParams()
  {
    return queryParams;
  }

  @Override
  public int hashCode()
  {
    return args.hashCode();
  }

  /**
   * Equality needs equal argument maps and equal query parameters, while the hash uses only the
   * arguments; this stays consistent because equal objects always have equal maps.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof NGraphNodeParams)
    {
      NGraphNodeParams params = (NGraphNodeParams)o;
      return params.args.equals(args) && params.queryParams.equals(queryParams);
    }
    return false;
  }

  private final Map<String, BValue> args = new HashMap<>();
  private final QueryParams queryParams;
}
