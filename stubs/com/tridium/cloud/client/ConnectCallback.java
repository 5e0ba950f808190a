// Stand-in for the cloud connector module (com.tridium.cloud.client): told when the connector
// connects, disconnects, or stops.
package com.tridium.cloud.client;

public interface ConnectCallback
{
  void onConnect();
  void onDisconnect();
  void onStopped();
}
