// Stand-in for the framework's resource metrics (com.tridium.sys.metrics.Metrics): counts the
// histories of the station against a global limit (system property "history.globalCapacity",
// unlimited when unset).
package com.tridium.sys.metrics;

import java.util.HashSet;
import java.util.Set;

public final class Metrics
{
  /** Count one more history; false (and not counted) when the limit is reached. */
  public static synchronized boolean incrementHistory(String deviceName, String historyName)
  {
    String key = deviceName + "/" + historyName;
    if (histories.contains(key)) return true;
    if (histories.size() >= Integer.getInteger("history.globalCapacity", Integer.MAX_VALUE)) return false;
    histories.add(key);
    return true;
  }

  /** Count one history less. */
  public static synchronized void decrementHistory(String deviceName, String historyName)
  {
    histories.remove(deviceName + "/" + historyName);
  }

  private static final Set<String> histories = new HashSet<>();

  private Metrics() {}
}
