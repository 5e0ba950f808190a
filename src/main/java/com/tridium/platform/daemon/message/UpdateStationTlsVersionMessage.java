package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * UpdateStationTlsVersionMessage is a message to send a station the
 * TLS version to use.
 */
public class UpdateStationTlsVersionMessage
    extends XmlResponseMessage
{
  public UpdateStationTlsVersionMessage(String prefix, String tlsVersion)
  {
    // The prefix is sent as the station name, and the TLS version is URL-encoded.
    path.append("?action=setTlsVersion");
    path.append("&station=").append(HttpUtil.encodeUrl(prefix));
    path.append("&tlsVersion=").append(HttpUtil.encodeUrl(tlsVersion));
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private final StringBuffer path = new StringBuffer("station");
}
