package com.tridium.platform.daemon.message;

/**
 * AuthenticationInfoMessage is a message to get authentication info from the
 * remote device.
 *
 */
public class AuthenticationInfoMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for requesting authentication information is simply:
   * <code>
   * auth
   * </code>
   */
  @Override
  public String getMessageString()
  {
    return "auth";
  }
}
