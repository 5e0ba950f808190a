package com.tridium.platform.daemon.message;

/**
 * OSUpdateMessage is a daemon message to install an
 * operating system update into the device.
 *
 */
public class OSUpdateMessage extends XmlResponseMessage
{
  private OSUpdateMessage(){}

  public String getMessageString()
  {
    // Marks a state change; one shared instance serves all calls.
    return "osupdate";
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  public static OSUpdateMessage getInstance()
  {
    return OSUpdateMessage.instance;
  }

////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////

  private static OSUpdateMessage instance = new OSUpdateMessage();
}
