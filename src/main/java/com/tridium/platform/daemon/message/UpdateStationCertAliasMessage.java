package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * UpdateStationCertAliasMessage is a message to send a station the
 * certificate alias to use.
 */
public class UpdateStationCertAliasMessage
    extends XmlResponseMessage
{
  public UpdateStationCertAliasMessage(String prefix, String alias)
  {
    // Here the prefix argument is sent as the station parameter, not as the path.
    path.append("?action=setalias");
    path.append("&station=").append(HttpUtil.encodeUrl(prefix));
    path.append("&alias=").append(HttpUtil.encodeUrl(alias));
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path = new StringBuffer("station");
}
