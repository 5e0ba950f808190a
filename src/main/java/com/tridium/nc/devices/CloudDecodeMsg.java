package com.tridium.nc.devices;

/**
 * A message the cloud sent to the station, read from its payload.
 */
public interface CloudDecodeMsg
  extends CloudMessage
{
  /**
   * Reads the payload of the message.
   */
  void decode(String payload);

  /**
   * The value of a field of the payload (a string, number, boolean, JSON object or array), or null
   * when the payload has no such field.
   */
  Object getData(String key);
}
