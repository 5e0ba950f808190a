package com.tridium.platform.daemon.message;

/**
 * CheckAuthenticationReadonlyMessage is a message to check if the remote device
 * is readonly.
 *
 */
public class CheckAuthenticationReadonlyMessage
  extends XmlResponseMessage
{
////////////////////////////////////////////////////////////////
// DaemonMessage
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   *
   * The message string for checking the readonly state is:
   * <code>
   *   auth?checkReadonly=true
   * </code>
   */
  @Override
  public String getMessageString()
  {
    return "auth?checkReadonly=true";
  }
}
