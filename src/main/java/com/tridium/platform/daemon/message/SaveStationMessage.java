package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * SaveStationMessage is a daemon message to save
 * the Niagara runtime station database.
 *
 */
public class SaveStationMessage extends XmlResponseMessage
{
  public SaveStationMessage(String stationName)
  {
    this.path = new StringBuffer("station?action=tell&");

    // The station name is URL-encoded because it is supplied by the caller.
    this.path.append("station=").append(HttpUtil.encodeUrl(stationName));
    this.path.append("&message=save");
  }

  public String getMessageString()
  {
    return this.path.toString();
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  private final StringBuffer path;
}
