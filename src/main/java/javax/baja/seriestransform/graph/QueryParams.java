package javax.baja.seriestransform.graph;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BValue;

/**
 * The parameters of a transform query: values keyed by the slot path of the graph slot they set.
 */
public interface QueryParams
{
  int size();

  boolean isEmpty();

  boolean containsSlotPath(SlotPath slotPath);

  SlotPath[] getSlotPaths();

  BValue get(SlotPath slotPath);
}
