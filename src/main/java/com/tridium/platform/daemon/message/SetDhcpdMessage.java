package com.tridium.platform.daemon.message;

/**
 * SetDhcpdMessage is a daemon message used to
 * update the dhcpd settings.
 *
 */
public class SetDhcpdMessage
  extends XmlResponseMessage
{
  public String getMessageString()
  {
    // Fixed query that updates the dhcpd settings.
    return "dhcpd?update=true";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }
}
