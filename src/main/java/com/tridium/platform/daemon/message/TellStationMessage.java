/*
 * Builds a daemon request that passes a text message to a named station.
 */
package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * Tells station to execute an action (typically shutdown)
 */
public class TellStationMessage
  extends XmlResponseMessage
{
  public TellStationMessage(String stationName, String message)
  {
    // Appended to the field's prefix as given; only the message below is URL-encoded.
    path.append(stationName);
    path.append("&message=");
    path.append(HttpUtil.encodeUrl(message));
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path = new StringBuffer("station?action=tell&station=");
}
