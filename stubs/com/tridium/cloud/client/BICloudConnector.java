// Stand-in for the cloud connector module (com.tridium.cloud.client): a connection of the station to
// a cloud platform, which other modules send messages through and hear messages and connection
// changes from.
package com.tridium.cloud.client;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BICloudConnector
  extends BInterface
{
  Type TYPE = Sys.loadType(BICloudConnector.class);

  /** The station's id at the cloud platform. */
  String getId();
  boolean isConnected();
  /** Sends a message; the future completes with the message id once the cloud took it. */
  CompletableFuture<String> sendMessage(byte[] payload, Map<String, String> props);
  /** Sends a message whose payload is text (sent as UTF-8). */
  default CompletableFuture<String> sendMessage(String payload, Map<String, String> props)
  {
    return sendMessage(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8), props);
  }
  void ping();
  BConnectorImpl getConnectorImpl();
  void addConnectCallback(ConnectCallback callback);
  void removeConnectCallback(ConnectCallback callback);
  void addMessageCallback(MessageCallback callback);
  void removeMessageCallback(MessageCallback callback);
}
