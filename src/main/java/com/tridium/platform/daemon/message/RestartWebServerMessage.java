package com.tridium.platform.daemon.message;

/**
 * RestartWebServerMessage is a daemon message that causes the daemon to restart
 * its web server.
 *
 */
public class RestartWebServerMessage
  extends DaemonMessage
{
  public RestartWebServerMessage( boolean disconnectOnSend)
  {
    // The field defaults to true, but this constructor always overwrites it.
    this.disconnectOnSend=disconnectOnSend;
  }
  public String getMessageString()
  {
    return "updatedaemon?restartWeb=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  public int getConnectionFlags()
  {
    // Flags of 12 are applied when disconnecting on send; 0 leaves the connection unchanged.
    if (disconnectOnSend)
      return 12;
    else
      return 0;  
  }

  boolean disconnectOnSend=true;
}
