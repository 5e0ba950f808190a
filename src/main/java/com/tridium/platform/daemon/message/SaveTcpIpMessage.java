package com.tridium.platform.daemon.message;

/**
 * SaveTcpIpMessage is a daemon message to save
 * tcp/ip info.
 *
 */
public class SaveTcpIpMessage
  extends XmlResponseMessage
{
  public String getMessageString()
  {
    // Fixed query that both updates and saves TCP/IP settings.
    return "tcpip?update=true&save=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }
}
