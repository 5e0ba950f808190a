package com.tridium.platform.daemon.message;

/**
 * RefreshDaemonBinariesMessage is a daemon message to refresh
 * the native binaries in the Daemon
 */
public class RefreshDaemonBinariesMessage extends XmlResponseMessage
{
  private RefreshDaemonBinariesMessage(){}

  public String getMessageString()
  {
    // Fixed query asking the daemon to refresh its native binaries.
    return "updatedaemon?refreshSoftware=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  public static RefreshDaemonBinariesMessage getInstance()
  {
    // Returns the single instance created at class load.
    return RefreshDaemonBinariesMessage.instance;
  }

  private static RefreshDaemonBinariesMessage instance
    = new RefreshDaemonBinariesMessage();
}
