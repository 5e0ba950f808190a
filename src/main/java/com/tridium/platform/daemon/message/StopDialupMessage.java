package com.tridium.platform.daemon.message;

/**
 * StopDialupMessage is a message to signal the daemon to stop
 * the dialup service.
 */
public class StopDialupMessage
    extends DaemonMessage
{
  /**
   * Sends a fixed path with no parameters.
   */
  public String getMessageString()
  {
    return "dialup/stop";
  }

  public boolean isStateChangeMessage() { return true; }
}
