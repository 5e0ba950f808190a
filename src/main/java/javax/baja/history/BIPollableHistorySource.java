package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPollableHistorySource is a history source that polls for new records
 * while someone watches its history; it is told how many watchers come and
 * go.
 */
public interface BIPollableHistorySource
  extends BInterface
{
  /** True if the source polls while its history is watched. */
  boolean historyPollingEnabled();

  /** Add change (negative to remove) to the watch count; returns the new count. */
  int updateHistorySubscriptionCount(int change);

  Type TYPE = Sys.loadType(BIPollableHistorySource.class);
}
