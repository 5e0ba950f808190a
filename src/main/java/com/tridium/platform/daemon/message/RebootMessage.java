package com.tridium.platform.daemon.message;

/**
 * RebootMessage is a daemon message to reboot the platform.
 *
 */
public class RebootMessage
  extends DaemonMessage
{
  public RebootMessage( boolean force)
  {
      this.force=force;
  }

  public String getMessageString()
  {
    // Sends the force flag as "true" or "false".
    return "reboot?force=" +force;
  }

  // Connection flags applied to the session after sending this message
  public int getConnectionFlags()
  {
    // Connection flags applied to the session once this is sent.
    return 4;
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }
  private final boolean force;
}
