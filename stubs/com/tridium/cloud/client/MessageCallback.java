// Stand-in for the cloud connector module (com.tridium.cloud.client): told of each message the cloud
// sends the station (its id, payload and properties).
package com.tridium.cloud.client;

import java.util.Map;

public interface MessageCallback
{
  void onMessage(String messageId, byte[] payload, Map<String, String> props);
}
