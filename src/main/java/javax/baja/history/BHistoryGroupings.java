package javax.baja.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryGroupings holds the history service's history groups (BHistoryGroup children), each of
 * which arranges the histories of a space in a folder tree by some of their properties.
 */
public class BHistoryGroupings
  extends BComponent
{
  /** The enabled groups, in slot order. */
  public BHistoryGroup[] getEnabledGroups()
  {
    java.util.List<BHistoryGroup> list = new java.util.ArrayList<>();
    for (BHistoryGroup g : getChildren(BHistoryGroup.class)) if (g.getEnabled()) list.add(g);
    return list.toArray(new BHistoryGroup[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryGroupings.class);
}
