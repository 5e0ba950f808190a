package com.tridium.nc.devices;

/**
 * A message exchanged with the cloud, known by its command (the cloud's object type of the
 * message).
 */
public interface CloudMessage
{
  /**
   * The command of the message, as the cloud names its object type; incoming messages are handed
   * to the callback registered under this name.
   */
  String getCommand();
}
