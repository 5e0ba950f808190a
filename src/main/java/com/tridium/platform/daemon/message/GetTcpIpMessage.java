package com.tridium.platform.daemon.message;

/**
 * GetTcpIpMessage is a daemon message to retrieve
 * tcp/ip info.
 */
public class GetTcpIpMessage
  extends DaemonMessage
{
  public String getMessageString()
  {
    // Fixed request for TCP/IP information.
    return "tcpip";
  }
}
