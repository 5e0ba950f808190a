// Stand-in for the cloud connector module (com.tridium.cloud.client): the platform-specific part of a
// cloud connector (a child of it): how to connect, send messages and ping.
package com.tridium.cloud.client;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.license.Feature;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BConnectorImpl
  extends BComponent
{
  /** The connector this implementation belongs to (its parent). */
  public BCloudConnector getCloudConnector()
  {
    return getParent() instanceof BCloudConnector ? (BCloudConnector)getParent() : null;
  }

  /** The licence feature the connection needs; null if none. */
  public Feature getLicenseFeature() { return null; }

  /** Whether the connector may connect now. */
  public boolean canConnect()
  {
    BCloudConnector cc = getCloudConnector();
    return cc != null && !cc.isDisabled() && !cc.isFatalFault();
  }

  /** Connects; the connector is connected once this returns. */
  public final void connect() throws Exception
  {
    doConnect();
  }

  public final void disconnect()
  {
    try { doDisconnect(); }
    catch (Exception e) { log.log(java.util.logging.Level.WARNING, "disconnect failed", e); }
  }

  protected abstract void doConnect() throws Exception;
  protected abstract void doDisconnect() throws Exception;

  /** Checks the connection: pingOk or pingFail on the connector follows. */
  protected abstract void doPing();

  /** Sends a message; the future completes with its id. */
  public abstract void sendMessage(byte[] payload, Map<String, String> props, CompletableFuture<String> future);

  /** Whether the connection is up. */
  public abstract boolean isConnected();

  protected static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("cloud.connector");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConnectorImpl.class);
}
