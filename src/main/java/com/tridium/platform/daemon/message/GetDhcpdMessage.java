package com.tridium.platform.daemon.message;

/**
 * Produces a dhcpd lease data model.
 *
 */
public class GetDhcpdMessage
  extends XmlResponseMessage
{

  /**
   * Default constructor
   */
  public GetDhcpdMessage()
  {
  }

  @Override
  public String getMessageString()
  {
    // A fixed path with no parameters.
    return "dhcpd";
  }

}
