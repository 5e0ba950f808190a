// Stand-in for the cloud connector module's IoT hub client (com.tridium.cloud.client.iothub): the
// state of the message client's connection to the hub.
package com.tridium.cloud.client.iothub;

public enum MessageClientConnectionState
{
  CONNECTED, DISCONNECTED
}
