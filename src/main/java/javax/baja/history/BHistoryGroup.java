package javax.baja.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryGroup is one history grouping: the histories of a space are shown in folders, one level
 * for each of the history properties to group by (a comma-separated list of property names), in
 * that order.
 */
public class BHistoryGroup
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property historyPropertiesToGroupBy = newProperty(0, "", null);
  public String getHistoryPropertiesToGroupBy() { return getString(historyPropertiesToGroupBy); }
  public void setHistoryPropertiesToGroupBy(String v) { setString(historyPropertiesToGroupBy, v, null); }

  /** The property names to group by, in order. */
  public String[] getSortProperties()
  {
    java.util.List<String> names = new java.util.ArrayList<>();
    for (String s : getHistoryPropertiesToGroupBy().split(",")) if (!s.trim().isEmpty()) names.add(s.trim());
    return names.toArray(new String[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryGroup.class);
}
