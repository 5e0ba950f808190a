package com.tridium.platform.daemon.message;

/**
 * DaemonDebugMessage checks the daemon's debug state and sets
 * the daemon's debug state
 */
public class DaemonDebugMessage
  extends XmlResponseMessage
{
  /**
   * Construct to check the current debug state
   * of the target daemon.
   */
  public DaemonDebugMessage()
  {
    messageString = "debug";
  }

  /**
   * Construct to set the current debug state
   * of the target daemon.
   *
   * @param enable true to enable debug.
   */
  public DaemonDebugMessage(boolean enable)
  {
    messageString = "debug?update=true&daemonDebug=" + enable;
  }

////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string is
   * <code>
   * debug
   * </code>
   * or {@code debug?update=true&daemonDebug={true | false}}
   */
  @Override
  public String getMessageString()
  {
    return messageString;
  }

  /**
   * True only if this message updates the debug state.
   *
   * @return true when updating.
   */
  @Override
  public boolean isStateChangeMessage()
  {
    // Only the updating constructor puts "update" into the string, so the query-only "debug"
    // request is never a state change.
    return messageString.contains("update");
  }

  String messageString;
}
