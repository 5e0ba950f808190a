package com.tridium.platform.daemon.message;

/**
 * ReloadPropertiesMessage is a daemon message to reload
 * all properties.
 *
 */
public class ReloadPropertiesMessage
  extends DaemonMessage
{
  public String getMessageString()
  {
    // Fixed query asking the daemon to reload properties.
    return "updatedaemon?reloadProperties=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }
}
