package com.tridium.nc.devices;

import java.util.Map;

/**
 * A message the station sends to the cloud: its payload and its message properties.
 */
public interface CloudEncodeMsg
  extends CloudMessage
{
  /**
   * The payload of the message made from the given properties.
   */
  String encode(Map<String, Object> properties);

  /**
   * The message properties (object type, version, system and correlation ids) to send with the
   * payload; the given properties may add a correlation id.
   */
  Map<String, String> getProperties(Map<String, Object> properties);
}
