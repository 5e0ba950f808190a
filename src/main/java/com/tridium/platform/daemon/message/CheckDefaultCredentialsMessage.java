package com.tridium.platform.daemon.message;

/**
 * CheckDefaultCredentialsMessage checks if the remote device is using default
 * credentials.
 *
 */
public class CheckDefaultCredentialsMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for checking default credentials is:
   * <code>
   *   auth?checkDefault=true
   * </code>
   */
  @Override
  public String getMessageString()
  {
    return "auth?checkDefault=true";
  }
}
