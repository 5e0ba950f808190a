// Stand-in for the cloud connector module (com.tridium.cloud.client): the station's connection to a
// cloud platform, a service whose child BConnectorImpl knows the platform. Started (and at each
// reconnect) it checks the implementation's licence feature (refused: the connector faults and
// stays unconnected), then connects on its executor. It hands messages out through the implementation and tells its
// callbacks of messages and connection changes.
package com.tridium.cloud.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCloudConnector
  extends BAbstractService
  implements BICloudConnector, javax.baja.alarm.BIAlarmSource
{
  /** The connector's alarms need no acknowledgement of their own. */
  public javax.baja.sys.BBoolean ackAlarm(javax.baja.alarm.BAlarmRecord record) { return javax.baja.sys.BBoolean.TRUE; }

  public static final Property id = newProperty(Flags.READONLY, "", null);
  public String getId() { return getString(id); }
  public void setId(String v) { setString(id, v, null); }

  public static final Property connected = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

  public static final Action reconnect = newAction(0, null);
  public void reconnect() { invoke(reconnect, null, null); }

  public static final Action disconnect = newAction(0, null);
  public void disconnect() { invoke(disconnect, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudConnector.class);

  /** The implementation's licence feature. */
  @Override
  public Feature getLicenseFeature()
  {
    BConnectorImpl impl = getConnectorImpl();
    return impl == null ? null : impl.getLicenseFeature();
  }

  @Override
  public void serviceStarted() { if (getEnabled()) reconnectAsync(); }

  @Override
  public void serviceStopped()
  {
    doDisconnect();
    for (ConnectCallback c : connectCallbacks) c.onStopped();
    synchronized (this) { if (executor != null) executor.shutdownNow(); executor = null; }
  }

  @Override
  protected void enabled() { reconnectAsync(); }

  @Override
  protected void disabled() { reconnectAsync(); }

  /** The platform implementation (the first BConnectorImpl child). */
  public BConnectorImpl getConnectorImpl()
  {
    BConnectorImpl[] kids = getChildren(BConnectorImpl.class);
    return kids.length == 0 ? null : kids[0];
  }

  /** The connector's own threads. */
  public synchronized ScheduledExecutorService getExecutor()
  {
    if (executor == null)
      executor = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "CloudConnector"); t.setDaemon(true); return t; });
    return executor;
  }

  public void reconnectAsync() { getExecutor().execute(this::doReconnect); }

  /** Disconnects, then connects when enabled and the implementation can. */
  public void doReconnect()
  {
    doDisconnect();
    BConnectorImpl impl = getConnectorImpl();
    if (impl == null) { configFail("no connector implementation"); return; }
    try
    {
      Feature f = impl.getLicenseFeature();
      if (f != null) f.check();
    }
    catch (Exception e)
    {
      configFatal("unlicensed: " + e.getMessage());
      return;
    }
    if (!getEnabled() || !impl.canConnect()) return;
    try
    {
      impl.connect();
      setBoolean(connected, true, null);
      if (!isFatalFault()) configOk();
      for (ConnectCallback c : connectCallbacks) c.onConnect();
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, getName() + " cannot connect", e);
      if (!isFatalFault()) configFail("cannot connect: " + e.getMessage());
    }
  }

  public void doDisconnect()
  {
    boolean was = getBoolean(connected);
    setBoolean(connected, false, null);
    BConnectorImpl impl = getConnectorImpl();
    if (impl != null) impl.disconnect();
    if (was) for (ConnectCallback c : connectCallbacks) c.onDisconnect();
  }

  /** Whether the implementation's connection is up. */
  public boolean isConnected()
  {
    BConnectorImpl impl = getConnectorImpl();
    return impl != null && impl.isConnected();
  }

  public CompletableFuture<String> sendMessage(byte[] payload, Map<String, String> props)
  {
    CompletableFuture<String> future = new CompletableFuture<>();
    BConnectorImpl impl = getConnectorImpl();
    if (impl == null || !isConnected()) future.completeExceptionally(new IllegalStateException("not connected"));
    else impl.sendMessage(payload, props, future);
    return future;
  }

  public void ping()
  {
    BConnectorImpl impl = getConnectorImpl();
    if (impl == null || !isConnected()) pingFail("not connected");
    else impl.doPing();
  }

  public void pingOk() { if (pingFault) { pingFault = false; configOk(); } }

  public void pingFail(String cause) { pingFault = true; configFail(cause); }

  /** Hands a message the cloud sent to the message callbacks. */
  public void messageReceived(String messageId, byte[] payload, Map<String, String> props)
  {
    for (MessageCallback c : messageCallbacks)
    {
      try { c.onMessage(messageId, payload, props); }
      catch (RuntimeException e) { log.log(Level.WARNING, "message callback failed", e); }
    }
  }

  public void addConnectCallback(ConnectCallback c) { if (!connectCallbacks.contains(c)) connectCallbacks.add(c); }
  public void removeConnectCallback(ConnectCallback c) { connectCallbacks.remove(c); }
  public void addMessageCallback(MessageCallback c) { if (!messageCallbacks.contains(c)) messageCallbacks.add(c); }
  public void removeMessageCallback(MessageCallback c) { messageCallbacks.remove(c); }

  private final List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
  private final List<MessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
  private ScheduledExecutorService executor;
  private volatile boolean pingFault;

  private static final Logger log = Logger.getLogger("cloud.connector");
}
