/*
 * Builds the request that tells a station, through the daemon, to sync its modules.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * Tells station to sync its modules
 */
public class SyncStationModulesMessage
  extends XmlResponseMessage
{
  public SyncStationModulesMessage(String stationName)
  {
    // Continues the field's prefix, giving station?action=tell&station=NAME&message=syncmodules,
    // where only the station name is encoded.
    path.append("station=").append(HttpUtil.encodeUrl(stationName));
    path.append("&message=");
    path.append("syncmodules");
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path = new StringBuffer("station?action=tell&");
}
