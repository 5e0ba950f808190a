package javax.baja.seriestransform.graph;

import javax.baja.sys.BValue;

/**
 * The query parameters that belong to one graph node, keyed by the node's slot names.
 */
public interface GraphNodeParams
{
  int size();

  boolean isEmpty();

  boolean containsSlotName(String slotName);

  String[] getSlotNames();

  BValue get(String slotName);

  /**
   * The value given for the slot, or the default when the query does not set it.
   */
  BValue get(String slotName, BValue defaultValue);
}
