package javax.baja.history;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIHistorySource is a component that owns a history config and feeds a
 * history, such as a history extension; it is told when its config changes.
 */
public interface BIHistorySource
{
  /** Called by the config when one of its properties changes. */
  void historyConfigChanged(BHistoryConfig config, Property property);

  Type TYPE = Sys.loadType(BIHistorySource.class);
}
