package com.tridium.platform.daemon.message;

/**
 * ReloadTimeZoneMessage is a daemon message to reload
 * all time zones.
 *
 */
public class ReloadTimeZoneMessage
  extends DaemonMessage
{
  public String getMessageString()
  {
    // Fixed query asking the daemon to reload time zones.
    return "updatedaemon?reloadTz=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }
}
