// Stand-in for the cloud connector module's IoT hub client (com.tridium.cloud.client.iothub): a
// connector implementation whose messages go through a message hub. The connection string
// ("HostName=host:port;DeviceId=...;SharedAccessSignature=...") names the hub; the stand-in's
// message client speaks to it over a socket, one JSON object a line: a connect request with the
// device id and signature, then messages both ways ({"type":"message","id","props","payload"
// (Base64)}), each message the station sends acknowledged by the hub ({"type":"ack","id"}).
package com.tridium.cloud.client.iothub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BConnectorImpl;
import com.tridium.json.JSONObject;

public abstract class BAbstractIotHubConnectorImpl
  extends BConnectorImpl
{
  /** The hub's connection string. */
  protected abstract String getConnectionString();

  @Override
  protected void doConnect() throws Exception
  {
    Map<String, String> cs = new HashMap<>();
    for (String part : getConnectionString().split(";"))
      if (part.indexOf('=') > 0) cs.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
    MessageClient client = new MessageClient(cs.get("HostName"), cs.get("DeviceId"), cs.get("SharedAccessSignature"));
    client.open();
    MessageClient old = messageClient;
    messageClient = client;
    old.close();
  }

  @Override
  protected void doDisconnect() throws Exception
  {
    messageClient.close();
  }

  /** The hub client (closed while not connected). */
  public MessageClient getMessageClient() { return messageClient; }

  /** Whether the implementation talks to a message hub. */
  public boolean hasMessageClient() { return true; }

  @Override
  public boolean isConnected() { return messageClient.getConnectionState() == MessageClientConnectionState.CONNECTED; }

  @Override
  public void sendMessage(byte[] payload, Map<String, String> props, CompletableFuture<String> future)
  {
    messageClient.send(payload, props, future);
  }

  @Override
  protected void doPing() { getCloudConnector().pingOk(); }

  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("IoT Hub");
    out.prop("state", messageClient.getConnectionState());
    out.endProps();
  }

  /** The client of one connection to the hub. */
  public final class MessageClient
  {
    MessageClient(String host, String deviceId, String signature)
    {
      this.host = host;
      this.deviceId = deviceId;
      this.signature = signature;
    }

    public MessageClientConnectionState getConnectionState() { return state; }

    void open() throws IOException
    {
      int colon = host.lastIndexOf(':');
      socket = new Socket(colon < 0 ? host : host.substring(0, colon), colon < 0 ? 443 : Integer.parseInt(host.substring(colon + 1)));
      socket.setSoTimeout(30000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      write(new JSONObject().put("type", "connect").put("deviceId", deviceId).put("sas", signature));
      String line = in.readLine();
      JSONObject answer = line == null ? null : new JSONObject(line);
      if (answer == null || !"connected".equals(answer.optString("type")))
      {
        socket.close();
        throw new IOException("hub refused the connection: " + (answer == null ? "closed" : answer.optString("reason")));
      }
      socket.setSoTimeout(0);
      state = MessageClientConnectionState.CONNECTED;
      Thread t = new Thread(this::receive, "IotHub:" + deviceId);
      t.setDaemon(true);
      t.start();
    }

    void send(byte[] payload, Map<String, String> props, CompletableFuture<String> future)
    {
      String id = UUID.randomUUID().toString();
      pending.put(id, future);
      try
      {
        if (state != MessageClientConnectionState.CONNECTED) throw new IOException("not connected to the hub");
        write(new JSONObject().put("type", "message").put("id", id).put("props", new JSONObject(props))
          .put("payload", Base64.getEncoder().encodeToString(payload)));
      }
      catch (IOException e)
      {
        pending.remove(id);
        future.completeExceptionally(e);
      }
    }

    private synchronized void write(JSONObject o) throws IOException
    {
      out.write(o.toString());
      out.write('\n');
      out.flush();
    }

    private void receive()
    {
      try
      {
        for (String line; (line = in.readLine()) != null; )
        {
          JSONObject o = new JSONObject(line);
          if ("ack".equals(o.optString("type")))
          {
            CompletableFuture<String> f = pending.remove(o.getString("id"));
            if (f != null) f.complete(o.getString("id"));
          }
          else if ("message".equals(o.optString("type")))
          {
            Map<String, String> props = new HashMap<>();
            JSONObject p = o.optJSONObject("props");
            // the hub hands message properties on with their names in lower case
            if (p != null) for (String k : p.keySet()) props.put(k.toLowerCase(Locale.ROOT), p.getString(k));
            BCloudConnector cc = getCloudConnector();
            if (cc != null) cc.messageReceived(o.getString("id"), Base64.getDecoder().decode(o.getString("payload")), props);
          }
        }
      }
      catch (Exception e)
      {
        if (state == MessageClientConnectionState.CONNECTED) log.log(Level.WARNING, "hub connection lost", e);
      }
      state = MessageClientConnectionState.DISCONNECTED;
      pending.values().forEach(f -> f.completeExceptionally(new IOException("hub connection closed")));
      pending.clear();
    }

    void close()
    {
      state = MessageClientConnectionState.DISCONNECTED;
      try { if (socket != null) socket.close(); } catch (IOException ignore) {}
    }

    private final String host;
    private final String deviceId;
    private final String signature;
    private final Map<String, CompletableFuture<String>> pending = new ConcurrentHashMap<>();
    private Socket socket;
    private BufferedReader in;
    private Writer out;
    private volatile MessageClientConnectionState state = MessageClientConnectionState.DISCONNECTED;
  }

  private volatile MessageClient messageClient = new MessageClient("", "", "");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractIotHubConnectorImpl.class);
}
