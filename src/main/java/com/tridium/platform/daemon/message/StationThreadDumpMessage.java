/*
 * Builds the daemon request that asks one station to dump its threads.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * Sends a message to a station to dump its threads.
 */
public class StationThreadDumpMessage
    extends XmlResponseMessage
{
  public StationThreadDumpMessage(String stationName)
  {
    // Appends to the field's initial "station", so station s1 gives
    // station?action=threads&station=s1.
    path.append("?action=threads");
    path.append("&station=").append(HttpUtil.encodeUrl(stationName));
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path = new StringBuffer("station");
}
